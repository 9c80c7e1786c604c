package com.zenletra.sdk.d;

public class d {

    public static boolean a(String s) {
        return s == null || s.length() == 0;
    }
}
