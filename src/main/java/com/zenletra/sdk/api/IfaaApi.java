package com.zenletra.sdk.api;

import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;

import com.google.gson.JsonObject;
import com.zenletra.sdk.auth.ContextHolder;
import com.zenletra.sdk.auth.IfaaAuthenticator;
import com.zenletra.sdk.b.Authenticator;

import org.ifaa.android.manager.IFAAManager;

/** The IFAA client's entry points. */
public class IfaaApi {

    /** Init: keeps the application context. */
    public static void init(Context context) {
        ContextHolder.getInstance().setContext(context);
    }

    /**
     * The authenticator of a type: the vendor service's when it lists the type; otherwise PIN and
     * gesture, and fingerprint on a device with the sensor, on the Android keystore; else null.
     */
    public static Authenticator getAuthenticator(Context context, int authType, String packageName) {
        if (context == null) {
            return null;
        }
        init(context);
        IFAAManager manager = com.zenletra.sdk.c.a.a.IfaaService.getManager(context);
        boolean listed = manager != null && (manager.getSupportBIOTypes(context) & authType) != 0;
        if (listed || authType == IfaaAuthenticator.PIN || authType == IfaaAuthenticator.GESTURE) {
            return new IfaaAuthenticator(context, authType);
        }
        if (authType == 1 && Build.VERSION.SDK_INT >= 23) {
            FingerprintManager fingerprintManager = (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
            if (fingerprintManager != null && fingerprintManager.isHardwareDetected()) {
                return new IfaaAuthenticator(context, authType);
            }
        }
        return null;
    }

    /** Whether the type is supported here. */
    public static boolean isSupported(Context context, int authType) {
        Authenticator authenticator = getAuthenticator(context, authType, context.getPackageName());
        return authenticator != null && authenticator.isSupported();
    }

    /** The client's first message: device model, IFAA version, types the service lists, device id. */
    public static String getClientInfo(Context context, String extInfo) {
        init(context);
        IFAAManager manager = com.zenletra.sdk.c.a.a.IfaaService.getManager(context);
        JsonObject message = new JsonObject();
        message.addProperty("deviceModel", manager != null ? manager.getDeviceModel() : Build.MODEL);
        message.addProperty("ifaaVersion", manager != null ? manager.getVersion() : 0);
        message.addProperty("supportTypes", manager != null ? manager.getSupportBIOTypes(context) : 0);
        message.addProperty("deviceId", new IfaaAuthenticator(context, IfaaAuthenticator.PIN).getDeviceId());
        if (extInfo != null) {
            message.addProperty("extInfo", extInfo);
        }
        return message.toString();
    }
}
