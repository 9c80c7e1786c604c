/*
 * Shared constants for the IFAA client: the steps a request can belong to, the gateway address,
 * and the result codes that mark success.
 */
package com.valmeza.ifaa.constants;

public class Common {
    /*
     * 请求类型
     */
    public enum IFAAProcess {
        REG_GETREQ,
        REG_SENDRESP,
        AUTH_GETREQ,
        AUTH_SENDRESP,
        MUITLFINGERS_AUTH_SENDRESP,
        DEREG_REQ,
        CHECK_REG_STATUS
    }

    /*
     * IFAA连接url
     */
    public static String IFAA_URL = "https://ifaa-gateway.example/direct-gateway";

    /*
     * IFAA请求服务器返回成功msg
     */
    public static final String IFAA_SERVER_SUCCESS = "0000";
    public static final String IFAA_FINGER_CHANGE = "2031";
    /**
     * HttpPoster reads a response body only when the HTTP status equals this value; any other
     * status reaches the callback with an empty body.
     */
    public static final int ACCESS_SUCCESS = 200;

}
