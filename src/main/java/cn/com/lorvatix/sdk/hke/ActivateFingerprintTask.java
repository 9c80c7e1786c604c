/*
 * Queued task that turns on fingerprint signing. It reads the fingerprint alias and auth info from
 * the native connection, signs the auth info with the key-store key under that alias using the
 * caller's Signature, and sends that key's public key and the signature through the native
 * activateFingerprint call. verify() only checks that the Signature is present. run() does the
 * work and reports 0 on success.
 */
package cn.com.lorvatix.sdk.hke;

import android.text.TextUtils;

import cn.com.lorvatix.sdk.hke.data.JniResult;
import cn.com.lorvatix.sdk.hke.util.Preconditions;
import cn.com.lorvatix.sdk.hke.util.BiometryUtil;

import java.security.KeyStore;
import java.security.Signature;

class ActivateFingerprintTask extends RequestTask<Integer> {
    private final Signature signature;
    private final KeyStore keyStore;

    ActivateFingerprintTask(Signature signature, KeyStore keyStore, TaskResult.SuccessListener<Integer> successListener, TaskResult.ErrorListener errorListener) {
        super(successListener, errorListener);
        this.signature = signature;
        this.keyStore = keyStore;
    }

    @Override
    TaskResult<Integer> run(NativeApiConnection connection) throws HKEException {
        String alias = connection.getFingerprintAlias();
        Preconditions.checkArgument(!TextUtils.isEmpty(alias), 269090819);
        String fpAuthInfo = connection.getFingerprintAuthInfo();
        Preconditions.checkArgument(!TextUtils.isEmpty(fpAuthInfo), 269090817);
        // The auth info string is turned into bytes with the platform default charset before
        // signing.
        String fpAuthInfoSignature = BiometryUtil.sign(keyStore, signature, fpAuthInfo.getBytes(), alias);
        JniResult<Void> activateResult = connection.activateFingerprint(BiometryUtil.getPublicKey(keyStore, alias), fpAuthInfoSignature);
        // A failed native result is rethrown as its own error, so the error listener receives the
        // native error object as is.
        if (!activateResult.isSuccess()) {
            throw activateResult.getError();
        }
        return TaskResult.success(0);

    }

    @Override
    void verify() throws HKEException {
        Preconditions.checkNotNull(signature, 269156364);
    }
}
