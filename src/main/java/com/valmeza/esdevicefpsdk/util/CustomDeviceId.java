/*
 * Turns the device-derived custom id bytes into an unpadded, single-line Base64 string, or null
 * when no bytes are available.
 */
package com.valmeza.esdevicefpsdk.util;

import android.content.Context;
import android.util.Base64;

import com.valmeza.core.device.DeviceUtil;

public class CustomDeviceId {
    /**
     * 返回设备ID
     * @param context 上下文实例
     * @return 设备id，获取失败返回null
     */
    public static String getCustomId(Context context) {
        String customId = null;
        //获取设备ID
        byte[] customDeviceId = DeviceUtil.getCustomDeviceId(context);
        if (customDeviceId != null && customDeviceId.length > 0) {
            // NO_WRAP already omits newlines, so the replace only acts as a guard.
            customId = Base64.encodeToString(customDeviceId, Base64.DEFAULT | Base64.NO_WRAP | Base64.NO_PADDING).replace("\n", "");//去掉换行符
        }
        return customId;
    }
}
