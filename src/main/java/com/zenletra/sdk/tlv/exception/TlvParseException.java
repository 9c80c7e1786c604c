/*
 * Unchecked exception for malformed tag-length-value data, built from a message or wrapping a
 * cause.
 */
package com.zenletra.sdk.tlv.exception;

public class TlvParseException extends RuntimeException {

    public TlvParseException(String message) {
        super(message);
    }

    public TlvParseException(Throwable cause) {
        super(cause);
    }

}
