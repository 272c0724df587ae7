/*
 * Declares a listener interface that has no methods at all.
 */
package com.alvetra.caponate.interfaces;

public interface TextFieldListener {
}
