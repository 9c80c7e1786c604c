/*
 * Passes the server-signed statement to the native authenticate call on the queue's worker thread.
 * The AuthenticateInfo taken from that call's getResult() goes to the success listener. Any
 * HKEException from the call propagates out of run, and RequestQueue delivers it to the error
 * listener.
 */
package cn.com.lorvatix.sdk.hke;

import cn.com.lorvatix.sdk.hke.data.AuthenticateInfo;

import java.security.KeyStore;

/**
 * Device authentication with the statement the server signed.
 */
class AuthenticateTask extends RequestTask<AuthenticateInfo> {
    private final String serverSignature;
    private final KeyStore keyStore;

    AuthenticateTask(String serverSignature, KeyStore keyStore, TaskResult.SuccessListener<AuthenticateInfo> successListener, TaskResult.ErrorListener errorListener) {
        super(successListener, errorListener);
        this.serverSignature = serverSignature;
        this.keyStore = keyStore;
    }

    @Override
    TaskResult<AuthenticateInfo> run(NativeApiConnection connection) throws HKEException {
        return TaskResult.success(connection.authenticate(serverSignature).getResult());
    }
}
