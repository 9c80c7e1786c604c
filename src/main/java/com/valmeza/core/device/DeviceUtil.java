package com.valmeza.core.device;

import android.content.Context;

import com.valmeza.ifaa.IFAAManager;

public class DeviceUtil {

    /**
     * 应用包名，作为 IFAA packageId 与本地存储键前缀
     */
    public static String getPackageId(Context context) {
        return IFAAManager.getPackageName(context);
    }
}
