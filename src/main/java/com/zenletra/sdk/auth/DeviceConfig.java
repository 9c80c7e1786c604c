/*
 * Holds a process-wide status value and short-lived authentication info. setAuthInfo stamps the
 * current time, and getAuthInfo returns the bytes only within 3000 ms of that stamp, otherwise
 * throwing IfaaException. getNonce makes 32 fresh random bytes on each call and keeps none.
 */
package com.zenletra.sdk.auth;

import com.zenletra.sdk.tlv.exception.IfaaException;
import com.zenletra.sdk.util.ByteUtil;

import lombok.SneakyThrows;

public class DeviceConfig {
    private static DeviceConfig instance = null;

    private long timeoutMillis = 3000; // timeout = 3000 ms

    private byte[] authInfo;

    private int status;

    private long timestamp;
    private DeviceConfig() {

    }

    public static synchronized DeviceConfig getInstance() {
        if (null == instance) {
            instance = new DeviceConfig();
        }
        return instance;
    }

    public byte[] getNonce() {
        return ByteUtil.randomBytes(32);
    }

    public int getStatus() {
        return status;
    }

    @SneakyThrows
    public byte[] getAuthInfo() {
        if (null == authInfo || authInfo.length < 1) {
            throw new IfaaException("authInfo is null");
        }
        long currTime = System.currentTimeMillis();
        // Expiry is inclusive: with info set at 1000 ms, a read at 3999 succeeds and a read at
        // 4000 throws.
        if (timestamp + timeoutMillis <= currTime) {
            throw new IfaaException("authentication timeout");
        }
        return authInfo;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setAuthInfo(byte[] authInfo) {
        this.authInfo = authInfo;
        timestamp = System.currentTimeMillis();
    }

}
