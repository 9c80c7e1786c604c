package com.zenletra.sdk.b.a;

/** Result of an operation: the code (100 ok), a message and the response message. */
public class OperationResult {
    protected int operation;
    protected int code;
    protected String message;
    protected String data;

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public String getData() {
        return data;
    }
}
