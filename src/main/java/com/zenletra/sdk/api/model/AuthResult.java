package com.zenletra.sdk.api.model;

import com.zenletra.sdk.b.a.OperationResult;

/**
 * Adds setters so SDK code can fill in the operation, code, message and data fields inherited from
 * OperationResult.
 */
public class AuthResult extends OperationResult {

    public void setOperation(int operation) {
        this.operation = operation;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setData(String data) {
        this.data = data;
    }
}
