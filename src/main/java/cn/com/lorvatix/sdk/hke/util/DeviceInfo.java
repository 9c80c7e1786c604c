/*
 * Supplies device facts: a device id, the brand, whether a StrongBox keystore exists, and Android
 * keystore objects. The id is ANDROID_ID, or when that is empty a random id kept in private
 * SharedPreferences, so it stays the same across later instances. DataStore builds its file name
 * from this id.
 */
package cn.com.lorvatix.sdk.hke.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import cn.com.lorvatix.sdk.hke.HKEException;

import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.UUID;

/**
 * The device's id and brand, and its Android keystore.
 */
public class DeviceInfo {
    private final Context context;
    private final String deviceId;

    public DeviceInfo(Context context) {
        this.context = context;
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (TextUtils.isEmpty(id)) {
            // No ANDROID_ID: a random id, kept for this app.
            SharedPreferences prefs = context.getSharedPreferences("hke_device", Context.MODE_PRIVATE);
            // A previously stored random id is reused before a new one is generated.
            id = prefs.getString("device_id", null);
            if (id == null) {
                // A UUID with its dashes removed gives 32 hex characters. apply() writes in the
                // background, and later instances read the stored value back.
                id = UUID.randomUUID().toString().replace("-", "");
                prefs.edit().putString("device_id", id).apply();
            }
        }
        this.deviceId = id;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getDeviceBrand() {
        return Build.BRAND;
    }

    /**
     * StrongBox is reported only from API 28 upward, and only when the package manager lists the
     * feature.
     */
    public boolean isSupportSE() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_STRONGBOX_KEYSTORE);
    }

    /**
     * @return the loaded "AndroidKeyStore", or null where it can't be had
     */
    public KeyStore getKeyStore() {
        // load(null) opens the Android keystore. Failures are logged and turned into a null
        // return, which callers must check.
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            return keyStore;
        } catch (Exception e) {
            LogSettings.Logger.error(DeviceInfo.class, "AndroidKeyStore not available: " + e);
            return null;
        }
    }

    /**
     * A missing AndroidKeyStore provider becomes HKEException UNKNOWN_ERROR. A missing EC
     * algorithm still throws NoSuchAlgorithmException.
     */
    public KeyPairGenerator getKeyGenerator() throws HKEException, NoSuchAlgorithmException {
        try {
            return KeyPairGenerator.getInstance("EC", "AndroidKeyStore");
        } catch (NoSuchProviderException e) {
            throw new HKEException(Constants.UNKNOWN_ERROR, e);
        }
    }
}
