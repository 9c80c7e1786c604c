package com.zenletra.sdk.auth;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.zenletra.sdk.protocol.blob.KeyBlob;
import com.zenletra.sdk.tlv.exception.IfaaException;

import java.util.Arrays;

/**
 * The PIN / gesture store: a KeyBlob per auth type and user, kept encrypted with the device store
 * key. The serialized blob is the authInfo the responses carry.
 */
public class PinStore {
    private static final String PREFERENCES = "ifaa_pin_store";
    private final Context context;
    private final String name;

    public PinStore(Context context, int authType, String transType, String userId) {
        this.context = context;
        this.name = authType + "_" + userId;
    }

    /** Sets the password with a random salt; returns the authInfo. */
    public byte[] setPassword(byte[] password) throws IfaaException {
        return setPassword(password, true);
    }

    /** Sets the password; create chooses a random salt, else one derived from it. */
    public byte[] setPassword(byte[] password, boolean create) throws IfaaException {
        byte[] blob = new KeyBlob(password, DeviceKeyManager.getDeviceId(context), create).serialize();
        if (!storeAuthInfo(blob)) {
            throw new IfaaException(1000, "failed to store the password blob");
        }
        return blob;
    }

    /** The authInfo when the password matches the stored one, else null. */
    public byte[] verifyPassword(byte[] password) {
        try {
            byte[] stored = load();
            KeyBlob storedBlob = new KeyBlob();
            if (stored == null || !storedBlob.parse(stored)) {
                return null;
            }
            KeyBlob given = new KeyBlob(password, DeviceKeyManager.getDeviceId(context), storedBlob);
            return Arrays.equals(given.getDigest(), storedBlob.getDigest()) ? stored : null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /** Imports a synced authInfo (a serialized KeyBlob). */
    public boolean storeAuthInfo(byte[] authInfo) {
        if (!new KeyBlob().parse(authInfo)) {
            return false;
        }
        try {
            String value = Base64.encodeToString(DeviceKeyManager.encryptLocal(authInfo), Base64.NO_WRAP);
            return preferences().edit().putString(name, value).commit();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /** Clears the stored password. */
    public void clearPassword() {
        preferences().edit().remove(name).commit();
    }

    boolean exists() {
        return preferences().contains(name);
    }

    private byte[] load() {
        String value = preferences().getString(name, null);
        return value == null ? null : DeviceKeyManager.decryptLocal(Base64.decode(value, Base64.DEFAULT));
    }

    private SharedPreferences preferences() {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
