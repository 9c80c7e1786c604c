/*
 * An immutable pair of a status code and optional data, returned by every DeviceIdFetcher path;
 * getCode and getStatus give the same value.
 */
package com.zenletra.sdk.core.ta.result;

/** A trusted application's answer: status (0 ok) and data. */
public class DeviceIdResult {
    /** The service could not be reached; asking again may help. */
    public static final int BUSY = 406;

    private final int code;
    /**
     * Kept as passed, not copied; null on paths that return no payload.
     */
    private final byte[] data;

    public DeviceIdResult(int code, byte[] data) {
        this.code = code;
        this.data = data;
    }

    public int getCode() {
        return code;
    }

    public int getStatus() {
        return code;
    }

    public boolean isRetryable() {
        return code == BUSY;
    }

    public byte[] getData() {
        return data;
    }

    /**
     * Labels a code for logs; codes without a case, such as 1000, read as "<code> (error)".
     */
    public static String describeCode(int code) {
        switch (code) {
            case 0: return "0 (ok)";
            case 1001: return "1001 (bad request)";
            case 1002: return "1002 (not supported)";
            case 1003: return "1003 (device key missing)";
            case 1004: return "1004 (device signature failed)";
            case 1005: return "1005 (user key missing)";
            case 1006: return "1006 (user signature failed)";
            case BUSY: return BUSY + " (service busy)";
            default: return code + " (error)";
        }
    }
}
