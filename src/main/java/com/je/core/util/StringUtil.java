/*
 * Null-safe emptiness test; a string of only whitespace counts as non-empty.
 */
package com.je.core.util;

public class StringUtil {
    public static boolean isEmpty(String str) {
        return str == null || str.isEmpty();
    }
}
