/*
 * Yields a 32-byte device id in either case. When the platform supplies ANDROID_ID, the id is its
 * SHA-256. Otherwise 32 random bytes are saved as hex on first use and decoded on every later
 * call.
 */
package com.zenletra.sdk.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

/** The device id when the IFAA service gives none: ANDROID_ID, else a random id kept in preferences. */
public class DeviceIdFallback {

    public static byte[] get(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (androidId != null && !androidId.isEmpty()) {
            return HashUtil.hash(HashUtil.HashAlgorithm.SHA256.getName(), androidId.getBytes());
        }
        SharedPreferences preferences = context.getSharedPreferences("ifaa_device", Context.MODE_PRIVATE);
        String id = preferences.getString("device_id", null);
        if (id == null) {
            id = EncodingUtil.encode(ByteUtil.randomBytes(32));
            // apply writes to disk in the background, but later reads in this process already see
            // the saved value.
            preferences.edit().putString("device_id", id).apply();
        }
        return EncodingUtil.decode(id);
    }
}
