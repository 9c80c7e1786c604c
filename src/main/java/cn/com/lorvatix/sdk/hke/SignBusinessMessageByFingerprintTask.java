/*
 * On the worker, reads the fingerprint key alias and auth info from the native library, then signs
 * the auth info with the passed Signature. It sends the Base64 proof with the selected certificate
 * and sign parameters to signMessageByFingerprint, and delivers the resulting string.
 * BiometryUtil.sign calls update and sign on that Signature, so the caller must already have
 * initialized it for signing.
 */
package cn.com.lorvatix.sdk.hke;

import android.text.TextUtils;

import cn.com.lorvatix.sdk.hke.util.BiometryUtil;
import cn.com.lorvatix.sdk.hke.util.Preconditions;

import java.security.KeyStore;
import java.security.Signature;

/**
 * Like ActivateFingerprintTask, signs fresh native auth info with the biometric key; the native
 * signMessageByFingerprint takes that proof (msgId slot), the selected certificate (bizName slot)
 * and the data to sign.
 */
class SignBusinessMessageByFingerprintTask extends RequestTask<String> {
    private final String signParams;
    private final String selectedCertificate;
    private final Signature signature;
    private final KeyStore keyStore;

    SignBusinessMessageByFingerprintTask(String signParams, String selectedCertificate, Signature signature, KeyStore keyStore,
                                         TaskResult.SuccessListener<String> successListener, TaskResult.ErrorListener errorListener) {
        super(successListener, errorListener);
        this.signParams = signParams;
        this.selectedCertificate = selectedCertificate;
        this.signature = signature;
        this.keyStore = keyStore;
    }

    @Override
    TaskResult<String> run(NativeApiConnection connection) throws HKEException {
        String alias = connection.getFingerprintAlias();
        // An empty or null alias ends the task with 269090819, and empty auth info ends it with
        // 269090817. Constants maps both codes to messages.
        Preconditions.checkArgument(!TextUtils.isEmpty(alias), 269090819);
        String fpAuthInfo = connection.getFingerprintAuthInfo();
        Preconditions.checkArgument(!TextUtils.isEmpty(fpAuthInfo), 269090817);
        // getBytes() encodes the auth info with the platform default charset.
        String proof = BiometryUtil.sign(keyStore, signature, fpAuthInfo.getBytes(), alias);
        return TaskResult.success(connection.signMessageByFingerprint(proof, selectedCertificate, signParams).getResult());
    }

    @Override
    void verify() throws HKEException {
        // The queue calls this before run, so a null Signature fails with 269156364 without any
        // native call.
        Preconditions.checkNotNull(signature, 269156364);
    }
}
