/*
 * String result codes that an SDK call reports: success, client error, user cancellation and
 * refused privacy permission, each compared as a string.
 */
package com.valmeza.ctid.constants;

public class CTIDCode {

    /**
     * SDK处理成功
     */
    public static final String CTID_SUCCESS = "0";

    /**
     * SDK客户端异常
     */
    public static final String CTID_CLIENT_ERROR = "1";

    /**
     * 用户取消操作
     */
    public static final String CTID_CANCELED = "2";

    /**
     * 隐私权限拒绝
     */
    public static final String CTID_PERMISSION_DENIED ="3";

}
