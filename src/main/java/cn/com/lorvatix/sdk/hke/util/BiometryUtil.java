/*
 * Wraps the keystore steps for the fingerprint key. initKey creates an EC secp256r1 signing key
 * with SHA-256 that needs user authentication. initSignature loads that key's private key into a
 * Signature, sign signs bytes with it, and getPublicKey exports the public key. Signatures and
 * public keys come back as Base64 with NO_WRAP, so they contain no line breaks. getBiometryState
 * reports fingerprint readiness as one of the HKEWithPasswordApi state constants.
 */
package cn.com.lorvatix.sdk.hke.util;

import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import cn.com.lorvatix.sdk.hke.HKEException;
import cn.com.lorvatix.sdk.hke.HKEWithPasswordApi;

import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.spec.ECGenParameterSpec;

/**
 * The fingerprint key in the Android keystore: state, key, signature. Keystore failures become
 * HKEException 269090818.
 */
public final class BiometryUtil {
    private static final int SECURITY_ERROR = 269090818;

    private BiometryUtil() {
    }

    /**
     * Below API 23 it returns before looking up FingerprintManager. Otherwise a missing service or
     * missing hardware is checked first, then enrollment decides between READY and NOT_ENROLLED.
     */
    @SuppressWarnings("deprecation")
    public static int getBiometryState(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return HKEWithPasswordApi.HKE_BIOMETRY_STATE_SYSTEM_VERION_LOW;
        }
        FingerprintManager manager = (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
        if (manager == null || !manager.isHardwareDetected()) {
            return HKEWithPasswordApi.HKE_BIOMETRY_STATE_NOT_AVAILABLE;
        }
        return manager.hasEnrolledFingerprints() ? HKEWithPasswordApi.HKE_BIOMETRY_STATE_READY : HKEWithPasswordApi.HKE_BIOMETRY_STATE_NOT_ENROLLED;
    }

    /**
     * generateKeyPair stores the pair under alias in the generator's keystore. Because user
     * authentication is required, the private key can sign only after the user authenticates.
     */
    public static void initKey(KeyPairGenerator generator, String alias) throws HKEException {
        try {
            generator.initialize(new KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_SIGN)
                    .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
                    .setDigests(KeyProperties.DIGEST_SHA256)
                    .setUserAuthenticationRequired(true)
                    .build());
            generator.generateKeyPair();
        } catch (Exception e) {
            throw new HKEException(SECURITY_ERROR, e);
        }
    }

    /**
     * A key that is not a PrivateKey fails the cast, and that failure is rethrown as the security
     * error like any other.
     */
    public static void initSignature(KeyStore keyStore, Signature signature, String alias) throws HKEException {
        try {
            signature.initSign((PrivateKey) keyStore.getKey(alias, null));
        } catch (Exception e) {
            throw new HKEException(SECURITY_ERROR, e);
        }
    }

    /**
     * Needs a Signature already set up by initSign; update feeds the data and sign produces the
     * raw signature bytes.
     */
    public static String sign(KeyStore keyStore, Signature signature, byte[] data, String alias) throws HKEException {
        try {
            signature.update(data);
            return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
        } catch (Exception e) {
            throw new HKEException(SECURITY_ERROR, e);
        }
    }

    /**
     * For an unknown alias, getCertificate returns null. The resulting NullPointerException is
     * caught and rethrown as the security error.
     */
    public static String getPublicKey(KeyStore keyStore, String alias) throws HKEException {
        try {
            Certificate certificate = keyStore.getCertificate(alias);
            return Base64.encodeToString(certificate.getPublicKey().getEncoded(), Base64.NO_WRAP);
        } catch (Exception e) {
            throw new HKEException(SECURITY_ERROR, e);
        }
    }
}
