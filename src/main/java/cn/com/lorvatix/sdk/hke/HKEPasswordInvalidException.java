/*
 * Password-failure exception with one fixed error code. The constructor does not set the remaining
 * retry count, so it reads 0 until setLeftPasswordRetryTime is called.
 */
package cn.com.lorvatix.sdk.hke;

import cn.com.lorvatix.sdk.hke.util.PublicApi;

/**
 * 密码不正确异常
 */
@PublicApi
public class HKEPasswordInvalidException extends HKEException {

    private int leftPasswordRetryTime;

    @PublicApi
    public HKEPasswordInvalidException(String message) {
        super(268501002, message);
    }

    /**
     * @return 返回密码重试剩余的次数
     */
    @PublicApi
    public int getLeftPasswordRetryIime() {
        return leftPasswordRetryTime;
    }

    /**
     * 设置剩余的密码重试次数
     *
     * @param leftPasswordRetryTime 剩余的密码重试次数
     */
    @PublicApi
    public void setLeftPasswordRetryTime(int leftPasswordRetryTime) {
        this.leftPasswordRetryTime = leftPasswordRetryTime;
    }
}
