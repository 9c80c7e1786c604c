/*
 * Wraps one native call's outcome so that callers can use getResult() and either get the value or
 * have an HKEException thrown. The constructor chosen sets the success flag, which decides which
 * fields count. getError turns known codes into specific exception subclasses and all others into
 * a plain HKEException.
 */
package cn.com.lorvatix.sdk.hke.data;

import cn.com.lorvatix.sdk.hke.FingerprintSecurityException;
import cn.com.lorvatix.sdk.hke.FingerprintServerException;
import cn.com.lorvatix.sdk.hke.HKECertificateExpiredException;
import cn.com.lorvatix.sdk.hke.HKEException;
import cn.com.lorvatix.sdk.hke.HKEPasswordInvalidException;
import cn.com.lorvatix.sdk.hke.util.Constants;

/**
 * A native call's outcome, built by the native library: a result, or an error code with its
 * message and, for a wrong password, the retries left.
 */
public class JniResult<T> {
    private final boolean success;
    private final T result;
    private final int errorCode;
    private final String errorMessage;
    private final int leftRetryTime;

    public JniResult(T result) {
        this.success = true;
        this.result = result;
        this.errorCode = 0;
        this.errorMessage = null;
        this.leftRetryTime = 0;
    }

    public JniResult(int errorCode, String errorMessage, int leftRetryTime) {
        this.success = false;
        this.result = null;
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
        this.leftRetryTime = leftRetryTime;
    }

    public boolean isSuccess() {
        return success;
    }

    /**
     * Throws on failure, so tasks need no separate isSuccess check. A successful result may still
     * be null.
     */
    public T getResult() throws HKEException {
        if (!success) {
            throw getError();
        }
        return result;
    }

    /**
     * Returns null for a success. Each call builds a new exception object.
     */
    public HKEException getError() {
        if (success) {
            return null;
        }
        // A null or empty native message falls back to the Constants text. For example, code
        // 269160449 with no message gives "Certificate expired" when the language is 1.
        String message = errorMessage == null || errorMessage.isEmpty() ? Constants.getErrorMessage(errorCode) : errorMessage;
        switch (errorCode) {
            case 268501002:
                HKEPasswordInvalidException passwordInvalid = new HKEPasswordInvalidException(message);
                // Only the wrong-password case passes leftRetryTime on; every other code ignores
                // it.
                passwordInvalid.setLeftPasswordRetryTime(leftRetryTime);
                return passwordInvalid;
            case 269160449:
                return new HKECertificateExpiredException(message);
            case 823192:
                return new FingerprintServerException(message);
            case 269090818:
                // This subclass is built without the resolved message.
                return new FingerprintSecurityException();
            default:
                return new HKEException(errorCode, message);
        }
    }
}
