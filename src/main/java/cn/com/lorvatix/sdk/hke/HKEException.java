/*
 * Base exception for the SDK. It pairs a numeric error code with either a message or a cause, and
 * carries the network time of the request. Package code sets that time after construction, and it
 * stays 0 if never set.
 */
package cn.com.lorvatix.sdk.hke;

import cn.com.lorvatix.sdk.hke.util.PublicApi;

/**
 * HKE异常
 */
@PublicApi
public class HKEException extends Exception {
    /**
     * 错误码
     */
    private int errorCode;
    private long networkTimeMs;

    @PublicApi
    public HKEException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    @PublicApi
    public HKEException(int errorCode, Throwable cause) {
        super(cause);
        this.errorCode = errorCode;
    }

    void setNetworkTimeMs(long networkTimeMs) {
        this.networkTimeMs = networkTimeMs;
    }

    /**
     * @return 返回对应的错误码
     */
    @PublicApi
    public int getErrorCode() {
        return errorCode;
    }

    /**
     * @return 请求的网络耗时
     */
    @PublicApi
    public long getNetworkTimeMs() {
        return networkTimeMs;
    }
}
