/*
 * Throws unchecked NullPointerException or IllegalStateException with the given message.
 * Preconditions, by contrast, throws the checked HKEException with an error code.
 */
package cn.com.lorvatix.sdk.hke.util;

/**
 * Programming-error checks (unchecked exceptions).
 */
public final class Checks {

    private Checks() {
    }

    public static void checkNotNull(Object reference, String message) {
        if (reference == null) {
            throw new NullPointerException(message);
        }
    }

    public static void checkState(boolean expression, String message) {
        if (!expression) {
            throw new IllegalStateException(message);
        }
    }
}
