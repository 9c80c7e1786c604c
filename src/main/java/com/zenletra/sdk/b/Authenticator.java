package com.zenletra.sdk.b;

import android.content.Context;

/** Authenticator. */
public interface Authenticator {
    /** Enrolled. */
    boolean isEnrolled();

    /** Device id (hex). */
    String getDeviceId();

    /** Opens the enrol screen. */
    void startEnroll();

    /** Runs an operation. */
    void execute(com.zenletra.sdk.b.a.OperationRequest request, OperationCallback callback);

    AuthenticatorInfo getInfo();

    int getVersion(Context context);

    /** Supported. */
    boolean isSupported();

    /** Cancels the running operation. */
    void cancel();

    /** Local registration status for a token: 2 registered, 0 none, 1 or -1 changed. */
    int checkStatus(String token);
}
