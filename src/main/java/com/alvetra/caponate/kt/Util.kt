/*
 * Resolves a name to text: the map's entry first, then VariableManager, else the name itself; a
 * null entry falls through.
 */
package com.alvetra.caponate.kt

import com.caponate.functionscript.variables.VariableManager

object Util {
    fun getStringValueForSet(set: Map<String, Any?>?, value: String): String {
        return (set?.get(value) ?: VariableManager.get(value) ?: value).toString()
    }
}
