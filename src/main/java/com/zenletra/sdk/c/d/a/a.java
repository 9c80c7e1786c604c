package com.zenletra.sdk.c.d.a;

/** Intent extra keys of the PIN screens. */
public class a {
    public static final String a = "userId";
    public static final String b = "transType";
}
