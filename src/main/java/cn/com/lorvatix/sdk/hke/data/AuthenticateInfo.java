/*
 * Immutable public value for an authentication outcome: user id, device id and expiry time. All
 * three are set once in the constructor and only read through the getters.
 */
package cn.com.lorvatix.sdk.hke.data;

import cn.com.lorvatix.sdk.hke.util.PublicApi;

/**
 * 设备认证结果: the session the server's statement opened.
 */
@PublicApi
public class AuthenticateInfo {
    private final String userId;
    private final String deviceId;
    private final long expireTime;

    public AuthenticateInfo(String userId, String deviceId, long expireTime) {
        this.userId = userId;
        this.deviceId = deviceId;
        this.expireTime = expireTime;
    }

    @PublicApi
    public String getUserId() {
        return userId;
    }

    @PublicApi
    public String getDeviceId() {
        return deviceId;
    }

    @PublicApi
    public long getExpireTime() {
        return expireTime;
    }
}
