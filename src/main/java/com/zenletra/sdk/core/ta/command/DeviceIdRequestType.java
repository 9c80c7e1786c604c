package com.zenletra.sdk.core.ta.command;

/** Commands to the trusted application. */
public class DeviceIdRequestType {
    public static final int DEFAULT = 0;
    public static final int REGISTER = 1;
    public static final int AUTHENTICATE = 2;
    public static final int REMOVE = 3;
    /** Registration status of a token: data is int32-LE 2 registered, 1 template changed, 0 none. */
    public static final int STATUS = 4;
}
