/*
 * Computes the MD5 fingerprint of an installed package's first signing certificate as
 * colon-separated lowercase hex.
 */
package com.valmeza.core.crypto;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class AppSignUtil {

    /**
     * Returns null instead of throwing when anything fails, such as an unknown package, and logs
     * the exception.
     */
    public static String getMd5Str(Context context, String packageName) {
        try {
            // Only the first signature is hashed.
            byte[] rawCerts = context.getPackageManager().getPackageInfo(packageName,
                    PackageManager.GET_SIGNATURES).signatures[0].toByteArray();
            return md5Hex(rawCerts);
        } catch (Exception e) {
            Log.e("获取应用签名", "异常:" +e);
        }
        return null;
    }

    /**
     * @param src 要计算摘要的数据
     * @return 以冒号分隔的十六进制 md5 摘要值
     */
    private static String md5Hex(byte[] src) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(src);
            return toHexString(md.digest());
        } catch (NoSuchAlgorithmException e) {
            // Rethrows the checked exception unchecked; Java platforms must provide MD5.
            throw sneakyThrow(e);
        }
    }

    private static String toHexString(byte[] bytes) {

        if (bytes == null)
            return null;

        StringBuilder hex = new StringBuilder(2 * bytes.length);
        for (int bn = 0; bn < bytes.length; bn++) {
            // Masking maps a signed byte to 0 to 255, so -1 becomes "ff".
            String b = Integer.toString(bytes[bn] & 0x00ff, 16);
            // Pads single digits, so 10 gives "0a".
            b = (b.length() == 1) ? "0" + b : b;
            // Colons go between bytes only, so 16 digest bytes give 47 characters.
            if (bn < bytes.length - 1)
                hex.append(b + ":");
            else
                hex.append(b);
        }
        return hex.toString();
    }

    /**
     * T is inferred as an unchecked type, so no throws clause is needed.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }
}
