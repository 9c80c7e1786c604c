package com.valmeza.core.device;

import android.content.Context;

import com.valmeza.ifaa.IFAAManager;
import com.valmeza.esdevicefpsdk.DeviceFpManager;
import com.zenletra.sdk.auth.DeviceKeyManager;

public class DeviceUtil {

    /**
     * 应用包名，作为 IFAA packageId 与本地存储键前缀
     */
    public static String getPackageId(Context context) {
        return IFAAManager.getPackageName(context);
    }

    /**
     * 设备指纹服务下发的设备id，获取失败返回null
     */
    public static String getDeviceId(Context context) {
        return new DeviceFpManager(context).getDeviceId(null);
    }

    /**
     * IFAA本地设备id
     */
    public static byte[] getCustomDeviceId(Context context) {
        return DeviceKeyManager.getDeviceId(context);
    }
}
