package com.zenletra.sdk.c.d.a;

/** Intent extra keys of the PIN screens. */
public class PinExtras {
    public static final String USER_ID = "userId";
    public static final String TRANS_TYPE = "transType";
}
