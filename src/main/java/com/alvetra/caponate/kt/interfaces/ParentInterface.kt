/*
 * Declares what a parent exposes to its children: text field and switch listeners, a data source,
 * its parent Section, a width as a Float, and propagateAction for passing on an Action.
 */
package com.alvetra.caponate.kt.interfaces

import com.alvetra.caponate.action.Action
import com.alvetra.caponate.interfaces.DataSource
import com.alvetra.caponate.interfaces.SwitchListener
import com.alvetra.caponate.interfaces.TextFieldListener
import com.alvetra.caponate.section.Section

interface ParentInterface {
    fun getTextFieldListener(): TextFieldListener
    fun getDataSource(): DataSource
    fun getParentSection(): Section
    fun getWidth(): Float
    fun propagateAction(action: Action)
    fun getSwitchListener(): SwitchListener
}
