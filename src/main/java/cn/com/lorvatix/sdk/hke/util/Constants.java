/*
 * Maps error codes to a two-entry message array and picks one entry by a process-wide language
 * setting. JniResult and Preconditions call it when a native message is missing or when they raise
 * their own codes.
 */
package cn.com.lorvatix.sdk.hke.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Error messages in the chosen language (0 Chinese, 1 English).
 */
public final class Constants {
    public static final int UNKNOWN_ERROR = 268435455;
    public static final int NO_CERTIFICATE = 269160450;

    /**
     * Filled once in the static block and only read afterwards.
     */
    private static final Map<Integer, String[]> MESSAGES = new HashMap<>();
    /**
     * Volatile so that a setLanguage on one thread is seen by the worker thread building error
     * messages.
     */
    private static volatile int language;

    static {
        MESSAGES.put(268501002, new String[]{"密码错误", "Wrong password"});
        MESSAGES.put(269160449, new String[]{"证书已过期", "Certificate expired"});
        MESSAGES.put(NO_CERTIFICATE, new String[]{"本地没有证书", "No certificate"});
        MESSAGES.put(823192, new String[]{"指纹服务端错误", "Fingerprint server error"});
        MESSAGES.put(269090817, new String[]{"指纹认证信息为空", "Fingerprint auth info is empty"});
        MESSAGES.put(269090818, new String[]{"指纹安全校验失败", "Fingerprint security check failed"});
        MESSAGES.put(269090819, new String[]{"指纹别名为空", "Fingerprint alias is empty"});
        MESSAGES.put(269156364, new String[]{"指纹签名对象为空", "Fingerprint signature is null"});
        MESSAGES.put(UNKNOWN_ERROR, new String[]{"未知错误", "Unknown error"});
    }

    private Constants() {
    }

    public static String getErrorMessage(int errorCode) {
        String[] messages = MESSAGES.get(errorCode);
        // A code without an entry falls back to the UNKNOWN_ERROR pair, so the lookup never
        // returns null.
        if (messages == null) {
            messages = MESSAGES.get(UNKNOWN_ERROR);
        }
        // Every value other than 1 selects index 0, e.g. 2 or -1 give the Chinese text.
        return messages[language == 1 ? 1 : 0];
    }

    public static void setLanguage(int languageType) {
        language = languageType;
    }

    public static int getLanguage() {
        return language;
    }
}
