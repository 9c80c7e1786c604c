package com.zenletra.sdk.b;

/** Operation callback: onStatus(int) (1 waiting, 2 inputting, 103 no match, 100 matched, 113 timeout), onResult(OperationResult) the result. */
public interface OperationCallback {
    void onStatus(int status);

    void onResult(com.zenletra.sdk.b.a.OperationResult result);
}
