/*
 * Reads the Wi-Fi MAC address, first by reflection on the WifiManager's internal service and then
 * through the public WifiInfo API. Each attempt treats the placeholder in defaultMac as no result.
 * If both attempts fail, the value from the last read is returned, which may be the placeholder or
 * null. Both paths briefly turn Wi-Fi on and off again when it is disabled and no address was
 * obtained.
 */
package com.valmeza.esdevicefpsdk.util;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class WifiMacUtil {
    // 无效的默认Mac地址
    private static String defaultMac = "02:00:00:00:00:00";

    /**
     * 获取mac地址
     *
     * @param context
     * @return
     */
    public static String getMacAddress(Context context) {
        String mac = null;

        // reflection method
        mac = getMacViaReflection(context);
        if (!TextUtils.isEmpty(mac)) {
            // endsWith rejects the placeholder itself and also any trailing piece of it.
            if (!defaultMac.endsWith(mac)) {
                return mac;
            }
        }

        // wifiManager method
        mac = getMacFromWifiManager(context);
        if (!TextUtils.isEmpty(mac)) {
            if (!defaultMac.endsWith(mac)) {
                return mac;
            }
        }

        // Falls through with the WifiManager result, so a caller can still receive the placeholder
        // or null.
        return mac;
    }

    /**
     * 通过WifiManager获取mac地址
     *
     * @param context
     * @return
     */
    private static String getMacFromWifiManager(Context context) {
        String mac = null;
        // Any exception is swallowed, leaving mac null or holding the value already read.
        try {
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wifiManager == null ? null : wifiManager.getConnectionInfo();
            if (info != null) {
                mac = info.getMacAddress();
            }

            // 若已从wifiInfo中获取到了有效mac， 则直接返回。
            if (!TextUtils.isEmpty(mac)) {
                return mac;
            }

            // 若上面都没拿到，尝试强制打开Wi-Fi，然后再获取。
            if (wifiManager != null && !wifiManager.isWifiEnabled()) {
                // Enabling and then immediately disabling Wi-Fi is meant to make connection info
                // available when Wi-Fi was off; the results of both calls are ignored.
                wifiManager.setWifiEnabled(true);
                wifiManager.setWifiEnabled(false);
            }
            info = wifiManager == null ? null : wifiManager.getConnectionInfo();
            if (info != null) {
                mac = info.getMacAddress();
            }
        } catch (Exception e) {

        }
        return mac;
    }

    /**
     * 通过反射获取mac地址
     *
     * @param context
     * @return
     */
    private static String getMacViaReflection(Context context) {
        String mac = null;
        try {
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            // Relies on a hidden mService field and its getConnectionInfo method. Where these do
            // not exist, the outer catch returns null.
            Field field = wifiManager.getClass().getDeclaredField("mService");
            field.setAccessible(true);
            Object wifiService = field.get(wifiManager);
            Method getConnectionInfo = wifiService.getClass().getDeclaredMethod("getConnectionInfo");
            getConnectionInfo.setAccessible(true);
            WifiInfo info = (WifiInfo) getConnectionInfo.invoke(wifiService);

            // 若上面都没拿到，尝试强制打开Wi-Fi，然后再获取。
            if (info == null && !wifiManager.isWifiEnabled()) {
                wifiManager.setWifiEnabled(true);
                wifiManager.setWifiEnabled(false);
                info = (WifiInfo) getConnectionInfo.invoke(wifiService);
            }
            try {
                // Reads the private mMacAddress field directly and falls back to the public getter
                // when it is missing or empty. If info is still null, getClass throws, the inner
                // catch swallows it, and the method returns null.
                Field macField = info.getClass().getDeclaredField("mMacAddress");
                macField.setAccessible(true);
                mac = (String) macField.get(info);
                if (!TextUtils.isEmpty(mac)) {
                    return mac;
                }
            } catch (Exception ex) {
            }

            if (info != null) {
                mac = info.getMacAddress();
            }
            return mac;
        } catch (Exception e) {
        }
        return mac;
    }
}
