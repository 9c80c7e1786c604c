/*
 * Holds the status codes that the CA layer reports, all as decimal strings grouped by meaning
 * rather than by value: 0 to 20 cover support, biometric type, enrolment, registration and
 * operation outcomes, while 96 to 99 cover random-number, authentication, certificate download and
 * certificate signature failures.
 */
package com.valmeza.ca.constants;

public class CACode {
    /**
     * Codes are strings, so compare them with equals, not ==; each number is used only once here,
     * so a new code needs an unused value.
     */
    public static final String CA_SUCCESS = "0";
    public static final String CA_STATUS_NOT_SUPPORT = "1";
    public static final String CA_STATUS_FINGERPRINT = "2";
    public static final String CA_STATUS_FACE_ID = "3";
    public static final String CA_STATUS_NOT_ENROLLED = "4";
    public static final String CA_STATUS_NOT_REGISTERED = "5";
    public static final String CA_STATUS_REGISTERED = "6";
    public static final String CA_STATUS_PASSCODE_NOT_SET = "7";
    public static final String CA_CLIENT_ERROR = "8";
    public static final String CA_SERVER_ERROR = "9";

    /**
     * Declared out of numeric order: 20 precedes 19, and 10, 11 and 12 to 18 appear further down.
     */
    public static final String CA_NETWORK_ERROR = "20";
    public static final String CA_PERMISSION_DENIED = "19";

    public static final String CA_STATUS_DELETED = "10";
    public static final String CA_CLIENT_ERROR_MULTI_FP_NOT_SUPPORT = "11";

     // 随机数获取错误
    public static final String CA_RANDOM_ERROR = "96";

     // 认证错误
    public static final String CA_AUTHENTICATION_ERROR = "97";

    // 下载证书返回错误码
    public static final String CA_DOWNLOADCERTIFICATE_ERROR = "98";

    // 数字证书签名错误码
    public static final String CA_CERTIFICATESIGNATURE_ERROR = "99";

    /**
     * 操作返回码（操作取消）
     */
    public static final String CA_STATUS_RESULT_CANCELED = "12";

    /**
     * 操作返回码（操作超时）
     */
    public static final String CA_STATUS_RESULT_TIMEOUT = "13";

    /**
     * 操作返回码（鉴权验证失败）
     */
    public static final String CA_STATUS_RESULT_AUTH_FAIL = "14";

    /**
     * 操作返回码（系统阻塞状态）
     */
    public static final String CA_STATUS_RESULT_SYSTEM_BLOCK = "15";

    /**
     * 操作返回码（回退）
     */
    public static final String CA_STATUS_RESULT_FALLBACK = "16";

    /**
     * 操作返回码（TEE 错误）
     */
    public static final String CA_STATUS_RESULT_TEE_ERROR = "17";

    /**
     * 操作返回码（系统错误）
     */
    public static final String CA_STATUS_RESULT_SYSTEM_ERROR = "18";
}
