package com.zenletra.sdk.b;

import android.content.Context;

/** Authenticator. */
public interface Authenticator {
    /** Enrolled. */
    boolean e();

    /** Device id (hex). */
    String getDeviceId();

    /** Opens the enrol screen. */
    void f();

    /** Runs an operation. */
    void a(com.zenletra.sdk.b.a.OperationRequest request, OperationCallback callback);

    AuthenticatorInfo getInfo();

    int a(Context context);

    /** Supported. */
    boolean a();

    /** Cancels the running operation. */
    void b();

    /** Local registration status for a token: 2 registered, 0 none, 1 or -1 changed. */
    int a(String token);
}
