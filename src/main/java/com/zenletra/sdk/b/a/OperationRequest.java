/*
 * Carries one operation for an Authenticator. The operation and version are fixed when it is
 * built, while the message, user id and transaction type are filled in by setters afterwards and
 * stay null until set. Nothing checks the values passed in.
 */
package com.zenletra.sdk.b.a;

/** Operation request: operation 2 register, 3 authenticate, 4 deregister; the server's IFAF message. */
public class OperationRequest {
    private final int operation;
    private final int version;
    private String message;
    private String userId;
    private String transType;

    public OperationRequest(int operation, int version) {
        this.operation = operation;
        this.version = version;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setTransType(String transType) {
        this.transType = transType;
    }

    public int getOperation() {
        return operation;
    }

    public String getMessage() {
        return message;
    }

    public String getUserId() {
        return userId;
    }

    public String getTransType() {
        return transType;
    }
}
