/*
 * Holds the string result codes shared by the biometric flow: "0" for success and "1" through "21"
 * for device states, client and server errors, and authentication outcomes. They are Strings, so
 * compare them with equals rather than ==.
 */
package com.valmeza.ifaa;

/**
 * Codes 12 to 16 describe the same outcomes as AuthStatusCode's RESULT_CANCELED, RESULT_TIMEOUT,
 * RESULT_FAIL, RESULT_SYSTEMBLOCK and RESULT_FALLBACK, but neither type converts to the other
 * here, so the two must be kept in step by hand.
 */
public class IFAACommon {

    /** 成功 */
    public static final String IFAA_SUCCESS = "0";

    /** 设备不支持 */
    public static final String IFAA_STATUS_NOT_SUPPORT = "1";

    /** 已经开通指纹 */
    public static final String IFAA_STATUS_FINGERPRINT = "2";

    /** 已经开通人脸 */
    public static final String IFAA_STATUS_FACE_ID = "3";

    /** 指纹录入没有开通 */
    public static final String IFAA_STATUS_NOT_ENROLLED = "4";

    /** 没有注册过该应用 */
    public static final String IFAA_STATUS_NOT_REGISTERED = "5";

    /** 已经注册过该应用账户 */
    public static final String IFAA_STATUS_REGISTERED = "6";

    /** 锁屏密码还没有设置 */
    public static final String IFAA_STATUS_PASSCODE_NOT_SET = "7";

    /** 客户端错误 */
    public static final String IFAA_CLIENT_ERROR = "8";

    /** 服务端错误 */
    public static final String IFAA_SERVER_ERROR = "9";

    /** 指纹被删除 */
    public static final String IFAA_STATUS_DELETED = "10";

    /** 暂不支持多指纹 */
    public static final String IFAA_CLIENT_ERROR_MULTI_FP_NOT_SUPPORT = "11";

    /** 认证结果: 用户取消认证 */
    public static final String IFAA_STATUS_RESULT_CANCELED = "12";

    /** 认证结果: 超时状态 */
    public static final String IFAA_STATUS_RESULT_TIMEOUT = "13";

    /** 认证结果: 认证失败 */
    public static final String IFAA_STATUS_RESULT_AUTH_FAIL = "14";

    /** 认证结果: 系统限制 */
    public static final String IFAA_STATUS_RESULT_SYSTEM_BLOCK = "15";

    /** 认证需要用户选择 */
    public static final String IFAA_STATUS_RESULT_FALLBACK = "16";

    /** 认证结果: tee错误 */
    public static final String IFAA_STATUS_RESULT_TEE_ERROR = "17";

    /** 系统异常 */
    public static final String IFAA_STATUS_RESULT_SYSTEM_ERROR = "18";

    /** 权限不足 */
    public static final String IFAA_PERMISSION_DENIED = "19";

    /** 无网络 */
    public static final String IFAA_NETWORK_ERROR = "20";

    /** 认证索引错误 */
    public static final String IFAA_WRONG_AUTHDATAINDEX = "21";
}
