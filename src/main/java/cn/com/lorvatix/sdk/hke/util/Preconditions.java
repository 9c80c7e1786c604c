/*
 * Each check throws the checked HKEException with a code and its localized Constants message, so a
 * failure inside a task reaches its error listener. normalize returns an empty string for null and
 * trims everything else.
 */
package cn.com.lorvatix.sdk.hke.util;

import cn.com.lorvatix.sdk.hke.HKEException;

/**
 * Argument checks that fail with an HKE error code.
 */
public final class Preconditions {

    private Preconditions() {
    }

    public static void checkArgument(boolean expression, int errorCode) throws HKEException {
        if (!expression) {
            throw new HKEException(errorCode, Constants.getErrorMessage(errorCode));
        }
    }

    public static void checkNotNull(Object reference, int errorCode) throws HKEException {
        checkArgument(reference != null, errorCode);
    }

    public static String normalize(String value) {
        return value == null ? "" : value.trim();
    }
}
