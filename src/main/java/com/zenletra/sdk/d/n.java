package com.zenletra.sdk.d;

public class n {

    public static boolean a(String s) {
        return s == null || s.length() == 0;
    }

    public static boolean b(String s) {
        return s == null || s.trim().length() == 0;
    }

    public static boolean c(String s) {
        return !a(s);
    }

    public static boolean a(String s1, String s2) {
        return s1 == null ? s2 == null : s1.equals(s2);
    }
}
