/*
 * Unchecked exception that carries an int code alongside its message or cause. Only the two
 * constructors that take a code change it from the default.
 */
package com.zenletra.sdk.tlv.exception;

public class IfaaException extends RuntimeException{

    // default code when none is given
    private int code = 1000;

    public IfaaException() {
        super();
    }

    public IfaaException(String message) {
        super(message);
    }

    public IfaaException(Throwable cause) {
        super(cause);
    }

    public IfaaException(int code, String message) {
        super(message);
        this.code = code;
    }

    public IfaaException(int code, Throwable cause) {
        super(cause);
        this.code = code;
    }

    public int getCode() {
        return code;
    }

}
