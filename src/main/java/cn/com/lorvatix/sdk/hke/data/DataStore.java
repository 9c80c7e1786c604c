package cn.com.lorvatix.sdk.hke.data;

import android.content.Context;

import cn.com.lorvatix.sdk.hke.util.DeviceInfo;

import java.io.File;

/**
 * Where the native library keeps its state: one file per device id in the app's files directory.
 */
public class DataStore {
    private final String fileName;

    public DataStore(Context context, DeviceInfo deviceInfo) {
        this.fileName = "hke_" + deviceInfo.getDeviceId() + ".dat";
    }

    public String getDataFilePath(Context context) {
        return new File(context.getFilesDir(), fileName).getAbsolutePath();
    }
}
