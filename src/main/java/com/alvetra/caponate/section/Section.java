/*
 * Declares a Section type that has no fields or methods.
 */
package com.alvetra.caponate.section;

public class Section {
}
