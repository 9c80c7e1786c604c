/*
 * Persists the server-issued device id and the last successfully sent fingerprint JSON in a
 * private SharedPreferences file named after this class's package. Access goes through a lazily
 * created singleton.
 */
package com.valmeza.esdevicefpsdk.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.valmeza.core.utils.MyLog;
import com.valmeza.esdevicefpsdk.DeviceFpManager;

public class DeviceIdStore {
    private static volatile DeviceIdStore instance;
    private String deviceIdKey = "KEY_ESAND_DEVICE_ID";
    private String deviceDataKey = "KEY_ESAND_DEVICE_DATA";
    private SharedPreferences prefs = null;
    private String prefsName = DeviceIdStore.class.getPackage().getName();

    /**
     * 初始化时获得SharedPreferences实例
     */
    private DeviceIdStore(Context context) {
        prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    }

    //获取实例
    public static DeviceIdStore getInstance(Context context) {
        // Double-checked locking on the volatile field, using DeviceFpManager.class as the lock.
        // Only the first caller's context is used; later contexts are ignored.
        if (instance == null) {
            synchronized (DeviceFpManager.class) {
                if (instance == null) {
                    instance = new DeviceIdStore(context);
                }
            }
        }
        return instance;
    }

    /**
     * 保存沙盒设备号
     * @param deviceId
     * @return
     */
    public boolean saveDeviceId(String deviceId) {
        MyLog.debug("保存 DeviceId = " + deviceId);
        boolean isSucc = putValue(deviceIdKey, deviceId);
        if (!isSucc) {
            MyLog.error("DeviceId 保存失败");
        }
        return isSucc;
    }

    /**
     * 获取沙盒设备号
     * @return 设备号
     */
    public String getDeviceId() {
        // Returns null when no id has been saved.
        String deviceId = prefs.getString(deviceIdKey, null);
        MyLog.debug("getDeviceId: " + deviceId);
        return deviceId;
    }

    /**
     * 用于过滤是否需要更新设备数据
     * @param value 需要保存的设备指纹JSON
     * @return 保存结果
     */
    public boolean saveDeviceData(String value) {
        boolean isSucc = putValue(deviceDataKey, value);
        if (!isSucc) {
            MyLog.error("deviceData 保存失败");
        }
        return isSucc;
    }

    /**
     * DeviceFpManager compares this with freshly collected fingerprint JSON to decide whether an
     * update is needed; null means nothing was saved yet.
     */
    public String getDeviceData() {
        return prefs.getString(deviceDataKey, null);

    }

    /**
     * commit writes synchronously and reports whether the write succeeded, which the save methods
     * log. A null value removes the key.
     */
    private boolean putValue(String key, String value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        return editor.commit();
    }
}
