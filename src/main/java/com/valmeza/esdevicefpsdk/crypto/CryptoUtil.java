/*
 * Supplies random bytes and RSA encryption of a byte array under a Base64 public key string,
 * rethrowing any failure unchanged.
 */
package com.valmeza.esdevicefpsdk.crypto;

import android.accounts.AuthenticatorException;

import com.valmeza.esdevicefpsdk.util.RsaUtil;

import java.security.PublicKey;
import java.security.SecureRandom;

public class CryptoUtil {
    /**
     * Serialises key parsing and encryption across threads; randomBytes does not take it.
     */
    private static final Object lock = new Object();

    /**
     * 根据指定字节个数创建字节数组并填充随机数
     */
    public static byte[] randomBytes(int byteCount) {
        // A new SecureRandom on each call; a negative byteCount makes the array creation throw.
        SecureRandom random = new SecureRandom();
        byte[] bytes = new byte[byteCount];
        random.nextBytes(bytes);
        return bytes;
    }

    /**
     * RSA加密字节数组
     * @param publicKey RSA公钥
     * @param transformation RSA方法
     * @param data 待加密数据
     * @return 加密后的数据
     */
    public static byte[] rsaEncrypt(String publicKey, String transformation, byte[] data) {
        try {
            byte[] encryptData;
            synchronized (lock) {
                if (publicKey == null) {
                    throw new AuthenticatorException("The ifaa transport key does not exist.");
                }
                PublicKey rsaPublicKey = RsaUtil.parsePublicKey(publicKey);
                // Only checks that the transformation names RSA. A null transformation throws
                // NullPointerException, which is rethrown like the other failures.
                if (!transformation.contains("RSA")) {
                    throw new AuthenticatorException("Key algorithm is not supported.");
                }
                encryptData =RsaUtil.encrypt(rsaPublicKey, data, transformation);
            }
            return encryptData;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    // 不经包装直接抛出受检异常
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Rethrows the original throwable, checked or not, without wrapping. The RuntimeException
        // return type lets callers write throw so the compiler treats the path as ended.
        throw (T) thrown;
    }

}
