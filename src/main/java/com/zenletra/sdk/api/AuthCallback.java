/*
 * Receives an operation's AuthResult; IfaaAuthenticator.execute wraps one for each call.
 */
package com.zenletra.sdk.api;

import com.zenletra.sdk.api.model.AuthResult;

public interface AuthCallback {
    void onResult(AuthResult result);
}
