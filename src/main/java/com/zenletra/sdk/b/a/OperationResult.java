package com.zenletra.sdk.b.a;

/** Result of an operation: i() code (100 ok), h() message, c() response message. */
public class OperationResult {
    protected int operation;
    protected int code;
    protected String message;
    protected String data;

    public int i() {
        return code;
    }

    public String h() {
        return message;
    }

    public String c() {
        return data;
    }
}
