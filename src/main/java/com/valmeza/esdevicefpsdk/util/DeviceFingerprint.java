/*
 * Derives a device id by hashing brand, hardware info and system id with SHA-384, then
 * Base64-encodes it. Returns null when the system id is blank or any step throws.
 */
package com.valmeza.esdevicefpsdk.util;

import android.os.Build;
import android.util.Base64;

import com.valmeza.core.device.HashUtils;
import com.valmeza.core.utils.StringUtil;
import com.valmeza.esdevicefpsdk.util.device.info.DeviceInfo;

public class DeviceFingerprint {
    public static int hashLength = 48;
    public static int offset = 4;
    //生成指纹的算法，SHA-384
    public static String computeId(){
        String id = null;
        try{
            //硬件信息
            String hardware = DeviceInfo.getHardwareInfo();
            //品牌
            String brand = Build.BRAND;
            //系统ID
            String vendorId = DeviceInfo.getSystemId();
            if (!StringUtil.isBlank(vendorId)) {
                // Plain concatenation with no separators between the three parts.
                String nativeDeviceId = brand + hardware + vendorId;
                byte[] digest = HashUtils.digest(HashUtils.HashAlgorithm.SHA384.getAlgorithm(),nativeDeviceId.getBytes());
                byte[] result = new byte[hashLength];
                // SHA-384 gives 48 bytes. The first 44 are copied into positions 4 to 47, leaving
                // the first four bytes zero, and the 48 bytes encode to exactly 64 Base64
                // characters.
                System.arraycopy(digest, 0 , result, offset, hashLength - offset);
                id = Base64.encodeToString(result, Base64.DEFAULT | Base64.NO_WRAP | Base64.NO_PADDING);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return id;
    }
}
