/*
 * Null-safe string checks: null counts as empty and blank, and isEqual treats two nulls as equal.
 */
package com.zenletra.sdk.d;

public class StringHelper {

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /**
     * A whitespace-only string such as " \t" is blank but not empty.
     */
    public static boolean isBlank(String s) {
        return s == null || s.trim().length() == 0;
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    public static boolean isEqual(String s1, String s2) {
        return s1 == null ? s2 == null : s1.equals(s2);
    }
}
