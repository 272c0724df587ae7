/*
 * Declares an Action type that has no fields or methods.
 */
package com.alvetra.caponate.action;

public class Action {
}
