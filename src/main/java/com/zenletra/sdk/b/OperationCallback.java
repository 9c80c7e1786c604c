package com.zenletra.sdk.b;

/** Operation callback: a(int) status (1 waiting, 2 inputting, 103 no match, 100 matched, 113 timeout), a(OperationResult) the result. */
public interface OperationCallback {
    void a(int status);

    void a(com.zenletra.sdk.b.a.OperationResult result);
}
