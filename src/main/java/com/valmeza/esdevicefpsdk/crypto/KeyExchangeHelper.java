/*
 * Encrypts one message with a hybrid scheme. Each instance draws a random 32-byte AES key;
 * aesEncrypt encrypts the text under it in ECB mode, and createKeyExchange encrypts the same key
 * with the fixed RSA public key for the server. Both calls must be made on the same instance so
 * the wrapped key matches the ciphertext.
 */
package com.valmeza.esdevicefpsdk.crypto;

import android.util.Base64;

import com.valmeza.core.utils.MyLog;
import com.valmeza.esdevicefpsdk.util.AesCipher;
import com.valmeza.esdevicefpsdk.util.RsaUtil;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class KeyExchangeHelper {
    //设备指纹服务的RSA公钥
    public static String publicKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAit2EuzmuLv82TTjJMH95FUBRTXB3CQGxB+8h8klvltEHGhKhMD4qHIXA5LUsMP9roRX1DdnPlBOvHeqNa8p0e272I/YeiKflvZkfnLkvNN+1hBKyYMCAJvm34xOF5LLWwguSvh+cEknrm1GpIvd9yPjlLlveCKCxU+GgnWi+nh2+573u8rUsSUrWt/bi/vsL1iOa3SFXfPmIhgZoRn4DcgVSrJDpJLKe2UotPcCtRuhVpT5IZpAvgBLQiih6OA7Lyni/ah6dj31RUnMCXwzqBySeWn97S8letyoTkhaK9u8RTO7rqzie03XmgMhEZGE4fyCbgHlQWeIwu/zzHRtejQIDAQAB";
    /**
     * 32 bytes gives AES-256; the key exists only as long as this instance.
     */
    private byte[] aesKey;

    public KeyExchangeHelper() {
        //生成随机字节（用于后面AES加密）
        aesKey = CryptoUtil.randomBytes(32);
    }

    /**
     * 生成RSA加密后的AES密钥
     * @return
     */
    public String createKeyExchange() {

        String encryptedKey;
        // Checked exceptions rethrown unwrapped by CryptoUtil are still Exceptions at runtime, so
        // this catch turns them into null; Errors propagate. Base64.DEFAULT inserts line breaks
        // into the encoded key.
        try {
            //RSA加密AES密钥
            byte[] data = CryptoUtil.rsaEncrypt(publicKey,
                    RsaUtil.Algorithm.REP.getAlgorithm(), aesKey);
            //Base64编码
            encryptedKey = Base64.encodeToString(data, Base64.DEFAULT);
        } catch (Exception e) {
            MyLog.error("createKeyExchange failed, error:" + e.getMessage());
            encryptedKey = null;
        }
        return encryptedKey;
    }

    /**
     * AES加密
     * @param originalMessage 待加密数据
     * @return 加密后数据
     */
    public byte[] aesEncrypt(String originalMessage) {
        // iv is null, so the cipher starts without one, as ECB requires. getBytes uses the
        // platform default charset, and a null message throws NullPointerException, which none of
        // the catches handles.
        try {
            return AesCipher.encrypt(aesKey, null,
                    originalMessage.getBytes(), AesCipher.AesMode.ECB.getAlgorithm());
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        } catch (InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        }
        return null;
    }
}
