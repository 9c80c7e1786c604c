/*
 * Manages device key material through a keystore helper: it imports a signature private key and
 * signs with it, and it keeps a hardware HMAC key. On API 23 and above that key lives in the
 * keystore; below that it is an AES-encrypted file under the app's files directory. It verifies
 * signatures against two RSA root keys in turn and resolves and caches a device identifier.
 * storeHwKey encrypts through transformStoreData before writing and hmacWithHwKey decrypts after
 * reading, so both must run on the same API branch. cachedDeviceId is static state shared by every
 * caller of getDeviceId.
 */
package com.zenletra.sdk.auth;

import android.content.Context;
import android.os.Build;

import com.zenletra.sdk.tlv.exception.IfaaException;
import com.zenletra.sdk.core.ta.command.DeviceIdFetcher;
import com.zenletra.sdk.core.ta.command.DeviceIdRequestType;
import com.zenletra.sdk.core.device.info.DeviceInfoProvider;
import com.zenletra.sdk.core.ta.result.DeviceIdResult;
import com.zenletra.sdk.log.IfaaLogger;
import com.zenletra.sdk.util.AesCipherUtil;
import com.zenletra.sdk.util.Base64Util;
import com.zenletra.sdk.util.DeviceIdFallback;
import com.zenletra.sdk.util.EncodingUtil;
import com.zenletra.sdk.util.HashUtil;
import com.zenletra.sdk.util.HkdfUtil;
import com.zenletra.sdk.util.KeyFileUtil;
import com.zenletra.sdk.util.MacUtil;
import com.zenletra.sdk.util.RsaUtil;

import java.io.File;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.RSAKeyGenParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKey;

import lombok.SneakyThrows;

/**
 * Every member is static; the only mutable state is cachedDeviceId.
 */
public class DeviceKeyManager {
    /**
     * Keystore alias for the private key imported by storeSignatureKey and used by signData.
     */
    private static final String DEVICE_SIGNATURE_KEY = "ifaa.device.signature.key";
    /**
     * Alias of the AES key that transformStoreData generates on first use on API 23 and above.
     */
    private static final String DEVICE_STORE_KEY = "ifaa.device.store.key";
    /**
     * Alias of the HMAC key; below API 23 buildKeyPath also hashes it into the key file's name.
     */
    private static final String DEVICE_HW_KEY = "ifaa.device.hw.key";
    /**
     * Set by the first getDeviceId call that yields a non-empty id; null or empty means the lookup
     * is tried again.
     */
    private static byte[] cachedDeviceId = null;

    /**
     * Store device signature key to keystore.
     */
    public static boolean storeSignatureKey(byte[] keyData) {
        // A failed import is printed and reported as false rather than thrown.
        try {
            KeyStoreUtil.importPrivateKey(DEVICE_SIGNATURE_KEY, keyData);
            return true;
        } catch (IfaaException e) {
            e.printStackTrace();
            return false;
        }
    }

    public static boolean hasSignatureKey() {
        boolean result = false;
        // Any exception from the lookup is logged and reported as false, so false means either
        // absent or lookup failed.
        try {
            result = KeyStoreUtil.containsKey(DEVICE_SIGNATURE_KEY);
        } catch (Exception e) {
            IfaaLogger.logError(e);
        }
        return result;
    }

    public static boolean hasHwKey() {
        boolean result = false;
        try {
            // This branch must match the ones in storeHwKey and hmacWithHwKey: the keystore alias
            // on API 23 and above, the key file's existence below that.
            if (Build.VERSION.SDK_INT >= 23) {
                result = KeyStoreUtil.containsKey(DEVICE_HW_KEY);
            } else {
                result = KeyFileUtil.exists(buildKeyPath(ContextHolder.getInstance().getContext(),
                                                         DEVICE_HW_KEY));
            }
        } catch (Exception e) {
            e.printStackTrace();
            IfaaLogger.logError(e);
        }
        return result;
    }

    public static String getSignatureKeyAlgorithm() {
        // No null check or catch surrounds the lookup, so whatever getPrivateKey does for a
        // missing alias reaches the caller.
        PrivateKey signatureKey = KeyStoreUtil.getPrivateKey(DEVICE_SIGNATURE_KEY);
        return signatureKey.getAlgorithm();
    }

    /**
     * Sign data with device signature key.
     */
    public static byte[] signData(String signMode , byte[] data) {

        if (signMode.contains("")) {
            return Base64Util.encode(KeyStoreUtil.signData(DEVICE_SIGNATURE_KEY,
                                                           "",
                                                           data));
        } else if (signMode.contains("RSA")) {
            // This branch returns the raw SHA256 PKCS#1 v1.5 signature, while the branch above
            // Base64-encodes its result.
            return KeyStoreUtil.signData(DEVICE_SIGNATURE_KEY,
                                         RsaUtil.RsaPaddingMode.SHA256_PKCS1_1_5.getName(),
                                         data);
        } else {
            return null;
        }
    }

    /**
     * Store hardware key.
     */
    public static boolean storeHwKey(byte[] data) {
        boolean result;
        try {
            if (Build.VERSION.SDK_INT >= 23) {
                String algorithm = MacUtil.MacAlgorithm.HmacSHA256.getName();
                // The old entry is removed before import so a repeated call replaces the hardware
                // key.
                KeyStoreUtil.deleteKey(DEVICE_HW_KEY);
                KeyStoreUtil.importSecretKey(DEVICE_HW_KEY, algorithm, data);
                result = true;
            } else {
                // Below API 23 the key is encrypted with the local store key before it is written;
                // hmacWithHwKey reverses this with decryptLocal.
                byte[] encrypted = encryptLocal(data);
                result = KeyFileUtil.writeBytes(buildKeyPath(ContextHolder.getInstance().getContext(),
                                                             DEVICE_HW_KEY), encrypted);
            }
        } catch (Exception e) {
            // Any exception on either branch is logged and turned into false.
            IfaaLogger.logError(e);
            e.printStackTrace();
            result = false;
        }
        return result;
    }

    private static String buildKeyPath(Context context, String alias) {
        // Both names are encoded SHA-256 hashes, of a fixed label and of the alias, so one alias
        // always maps to the same file; this is how hasHwKey, storeHwKey and hmacWithHwKey agree
        // on one path.
        String dirName = EncodingUtil.encode(
                HashUtil.hash(HashUtil.HashAlgorithm.SHA256.getName(), "deviceStore".getBytes()));
        String fileName = EncodingUtil.encode(
                HashUtil.hash(HashUtil.HashAlgorithm.SHA256.getName(), alias.getBytes()));
        return context.getFilesDir().getPath() + File.separator + dirName + File.separator
               + fileName;
    }

    /**
     * Do HMAC with hardware key.
     */
    @SneakyThrows
    public static byte[] hmacWithHwKey(byte[] data) {
        // @SneakyThrows lets checked exceptions from Mac.getInstance and init, and the
        // IfaaExceptions below, escape without a throws clause.
        byte[] result;
        if (Build.VERSION.SDK_INT >= 23) {
            String algorithm = MacUtil.MacAlgorithm.HmacSHA256.getName();
            SecretKey secretKey = KeyStoreUtil.getSecretKey(DEVICE_HW_KEY);
            // HMAC-SHA256 is computed by a JCA Mac initialised with the keystore key.
            Mac mac = Mac.getInstance(algorithm);
            mac.init(secretKey);

            result = mac.doFinal(data);
        } else {
            String keyPath = buildKeyPath(ContextHolder.getInstance().getContext(), DEVICE_HW_KEY);
            // A missing key file fails fast with IfaaException instead of computing an HMAC with
            // no key.
            if (!KeyFileUtil.exists(keyPath)) {
                throw new IfaaException("key " + DEVICE_HW_KEY + " does not exist");
            }

            byte[] encryptedKey = KeyFileUtil.readBytes(keyPath);
            byte[] hwKey;
            try {
                // Any decryption failure is rethrown as IfaaException carrying the original
                // message.
                hwKey = decryptLocal(encryptedKey);
            } catch (Exception e) {
                e.printStackTrace();
                throw new IfaaException("Decrypted data failed," + "error:" + e.getMessage());
            }
            result = MacUtil.hmac(hwKey, data, MacUtil.MacAlgorithm.HmacSHA256.getName());
        }
        return result;
    }

    /**
     * Encrypt data with local key.
     */
    public static byte[] encryptLocal(byte[] data) {
        return transformStoreData(Cipher.ENCRYPT_MODE, data);
    }

    /**
     * Decrypt data with local key.
     * @param data encrypted data.
     */
    public static byte[] decryptLocal(byte[] data) {
        // Input must come from encryptLocal on the same API branch, because the two branches use
        // different keys.
        return transformStoreData(Cipher.DECRYPT_MODE, data);
    }

    /**
     * Encrypts when mode is Cipher.ENCRYPT_MODE, otherwise decrypts; uses the keystore
     * store key on API 23+ and a derived key below that.
     */
    private static byte[] transformStoreData(int mode, byte[] data) {
        byte[] result;
        // With CBC and PKCS7 padding the ciphertext is the plaintext rounded up to the next
        // 16-byte block, and a full block is added when already aligned: a 32-byte key encrypts to
        // 48 bytes.
        final String cipherAlg = "AES/CBC/PKCS7Padding";
         final byte[] iv = new byte[]{};

        if (Build.VERSION.SDK_INT >= 23) {
            // The store key is created lazily on the first encrypt or decrypt, so decrypting
            // before anything was encrypted creates a fresh key.
            if (!KeyStoreUtil.containsKey(DEVICE_STORE_KEY)) {
                KeyStoreUtil.generateAesKey(DEVICE_STORE_KEY);
            }

            if (mode == Cipher.ENCRYPT_MODE) {
                result = KeyStoreUtil.encryptAes(DEVICE_STORE_KEY, iv, data, cipherAlg);
            } else {
                result = KeyStoreUtil.decryptAes(DEVICE_STORE_KEY, iv, data, cipherAlg);
            }
        } else {
            final byte[] deviceId = new byte[]{};
            // 256 >> 3 = 32, the byte length of a 256-bit AES key.
            final int length = 256 >> 3;
            // The key is derived again on each call with HKDF over HmacSHA256 and never stored;
            // the same inputs always give the same key.
            final byte[] storeKey = HkdfUtil.derive(MacUtil.MacAlgorithm.HmacSHA256,
                                                    deviceId,
                                                    new byte[]{},
                                                    length);

            if (mode == Cipher.ENCRYPT_MODE) {
                result = AesCipherUtil.encrypt(storeKey, iv, data, cipherAlg);
            } else {
                result = AesCipherUtil.decrypt(storeKey, iv, data, cipherAlg);
            }
        }
        return result;
    }

    /**
     * Verify signature with root key.
     */
    private static boolean verifyWithIfaaRootKey(byte[] data, byte[] signature) {
        boolean result;
        try {
            PublicKey rootKey = RsaUtil.createPublicKey(new byte[]{},
                                                        RSAKeyGenParameterSpec.F4.toByteArray());
            result = RsaUtil.verify(rootKey,
                                    data,
                                    signature,
                                    RsaUtil.RsaPaddingMode.SHA256_PKCS1_1_5.getName());
        } catch (Exception e) {
            // Any failure, including building the public key, is logged and becomes false so
            // verifyWithRootKey can try the other key.
            IfaaLogger.logError(e);
            result = false;
        }
        return result;
    }

    private static boolean verifyWithVendorRootKey(byte[] data, byte[] signature) {
        boolean result;
        try {
            byte[] rootKeyModulus = EncodingUtil.decode("");
            PublicKey rootKey = RsaUtil.createPublicKey(rootKeyModulus,
                                                        RSAKeyGenParameterSpec.F4.toByteArray());
            result = RsaUtil.verify(rootKey,
                                    data,
                                    signature,
                                    RsaUtil.RsaPaddingMode.SHA256_PKCS1_1_5.getName());
        } catch (Exception e) {
            // Same pattern as above: failure becomes false rather than an exception.
            IfaaLogger.logError(e);
            result = false;
        }
        return result;
    }

    public static boolean verifyWithRootKey(byte[] data, byte[] signature) {
        // The first root key is tried first, the second only if the first rejects; the result is
        // true if either accepts.
        boolean result = verifyWithIfaaRootKey(data, signature);

        if (result) {
            // Logs which root key matched, to tell the two apart.
            IfaaLogger.logInfo("use ifaa root key");
        } else {
            result = verifyWithVendorRootKey(data, signature);
            if (result) {
                IfaaLogger.logInfo("use examplecorp root key");
            }
        }

        return result;
    }

    private static byte[] fetchDeviceId(Context context) {
        final DeviceInfoProvider provider = DeviceInfoProvider.of(context);

        DeviceIdResult result;
        result = DeviceIdFetcher.fetch(context,
                                       provider.getDeviceId(),
                                       DeviceIdRequestType.DEFAULT);
        // A nonzero status or a retryable flag counts as failure and gets exactly one retry after
        // 500 ms.
        if (result.getStatus() != 0
            || result.isRetryable()) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                // An interrupt is printed and swallowed, and the retry still runs.
                e.printStackTrace();
            }
            result = DeviceIdFetcher.fetch(context, provider.getDeviceId(), DeviceIdRequestType.DEFAULT);

            if (result.getStatus() != 0
                || result.isRetryable()) {
                IfaaLogger.logError("get DeviceId Failed");

                // Null tells getDeviceId to use DeviceIdFallback.
                return null;
            }
        }
        return result.getData();
    }

    /**
     * Get local device id.
     */
    public static byte[] getDeviceId(Context context) {
        // Only a non-empty cached id counts as a cache hit.
        if (cachedDeviceId != null && cachedDeviceId.length > 0) {
            return cachedDeviceId;
        }

        byte[] deviceId = null;
        final DeviceInfoProvider provider = DeviceInfoProvider.of(context);

        // When the provider is disabled the fetch is skipped and the fallback is used directly.
        if (provider.isEnabled()) {
            deviceId = fetchDeviceId(context);
        }

        // An empty id is treated like null.
        if (deviceId == null || deviceId.length <= 0) {
            deviceId = DeviceIdFallback.get(context);
        }

        // Whatever the fallback returns is cached; if it is null or empty, the next call repeats
        // the whole lookup.
        cachedDeviceId = deviceId;
        return deviceId;
    }
}
