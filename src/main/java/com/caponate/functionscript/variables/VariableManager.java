/*
 * Keeps named values in one static HashMap for the whole process; get returns null both for
 * missing names and stored nulls.
 */
package com.caponate.functionscript.variables;

import java.util.HashMap;
import java.util.Map;

public class VariableManager {
    private static final Map<String, Object> variables = new HashMap<>();

    public static void put(String name, Object value) {
        variables.put(name, value);
    }

    public static Object get(String name) {
        return variables.get(name);
    }
}
