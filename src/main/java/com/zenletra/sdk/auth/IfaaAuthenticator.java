/*
 * Runs register, authenticate and remove requests for one auth type and answers status and support
 * queries. execute first asks AuthManager to begin, records the type in DeviceConfig, verifies the
 * user, then for sensor and vendor types stores a template digest in DeviceConfig and calls
 * AuthManager's finish method. Types are bit flags tested against the vendor service's supported
 * mask. A static CancellationSignal is shared by all instances, and SharedPreferences keep the
 * digest saved at registration so checkStatus can compare against it later.
 */
package com.zenletra.sdk.auth;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.zenletra.sdk.api.AuthCallback;
import com.zenletra.sdk.api.model.AuthResult;
import com.zenletra.sdk.b.AuthenticatorInfo;
import com.zenletra.sdk.b.OperationCallback;
import com.zenletra.sdk.b.Authenticator;
import com.zenletra.sdk.core.ta.command.DeviceIdFetcher;
import com.zenletra.sdk.core.ta.command.DeviceIdRequestType;
import com.zenletra.sdk.core.ta.result.DeviceIdResult;
import com.zenletra.sdk.util.EncodingUtil;
import com.zenletra.sdk.util.HashUtil;

import org.ifaa.android.manager.IFAAManager;

import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.List;

/**
 * The authenticator of one auth type. The user is verified here (the PIN screens for PIN and
 * gesture, the fingerprint sensor for fingerprint); the command then goes through AuthManager to the
 * trusted application, which DeviceIdFetcher picks (the vendor service's when it lists the type).
 */
public class IfaaAuthenticator implements Authenticator {
    /**
     * PIN and GESTURE are the top two bits, 0x80000000 and 0x40000000, so an & with a
     * supported-type mask tests them like any other flag.
     */
    public static final int PIN = Integer.MIN_VALUE;
    public static final int GESTURE = 1 << 30;
    /**
     * Started by class name for PIN and gesture: the setting screen on register (operation 2) and
     * the auth screen otherwise.
     */
    static final String PIN_SETTING_ACTIVITY = "com.valmeza.ifaa.activity.PinSettingActivity";
    static final String PIN_AUTH_ACTIVITY = "com.valmeza.ifaa.activity.PinAuthActivity";
    /**
     * Preferences file holding, for each type, the fingerprint digest saved at registration under
     * the key "template_" plus the type.
     */
    private static final String PREFERENCES = "ifaa_authenticator";

    /** The fingerprint operation running, shared by every instance so any of them can cancel it. */
    private static CancellationSignal signal;

    private final Context context;
    private final int authType;

    public IfaaAuthenticator(Context context, int authType) {
        // Keeping the application context, when there is one, lets the instance outlive the
        // caller's activity.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.authType = authType;
    }

    private boolean isPassword() {
        return authType == PIN || authType == GESTURE;
    }

    private IFAAManager service() {
        // Returns the manager only when it lists this type. With a supported mask of 17 (1|16),
        // type 16 gives 17&16=16 and the manager is returned; type 2 gives 0 and the result is
        // null.
        IFAAManager manager = com.zenletra.sdk.c.a.a.IfaaService.getManager(context);
        return manager != null && (manager.getSupportBIOTypes(context) & authType) != 0 ? manager : null;
    }

    private boolean usesSensor() {
        // Types 1 and 16 are verified on FingerprintManager in execute, whether or not the vendor
        // service lists them.
        return authType == 1 || authType == 16;
    }

    private FingerprintManager fingerprintManager() {
        return (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
    }

    @Override
    public boolean isEnrolled() {
        if (usesSensor()) {
            FingerprintManager manager = fingerprintManager();
            return manager != null && manager.hasEnrolledFingerprints();
        }
        // a PIN is set on the PIN screen at registration; other types are the service's
        return true;
    }

    @Override
    public String getDeviceId() {
        // Null when DeviceKeyManager has no id; otherwise the id is encoded with EncodingUtil.
        byte[] deviceId = DeviceKeyManager.getDeviceId(context);
        return deviceId == null ? null : EncodingUtil.encode(deviceId);
    }

    @Override
    public void startEnroll() {
        // Uses vendor enrollment when the service lists the type. Otherwise sensor types open the
        // system security settings, which needs NEW_TASK because this is the application context.
        // Any other type does nothing.
        IFAAManager manager = service();
        if (manager != null) {
            manager.startBIOManager(context, authType);
        } else if (usesSensor()) {
            context.startActivity(new Intent(Settings.ACTION_SECURITY_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    @Override
    public void execute(com.zenletra.sdk.b.a.OperationRequest request, final OperationCallback callback) {
        final int operation = request.getOperation();
        final AuthManager authManager = AuthManager.getInstance(context);
        // Wraps the caller's callback. After a successful register (code 100) of a sensor type
        // with no vendor service, it saves the current fingerprint digest, so checkStatus can tell
        // later whether the enrolled set changed. commit writes the value before the result is
        // passed on.
        AuthCallback resultCallback = new AuthCallback() {
            @Override
            public void onResult(AuthResult result) {
                if (result.getCode() == 100 && operation == 2 && usesSensor() && service() == null) {
                    preferences().edit().putString("template_" + authType, EncodingUtil.encode(templateId())).commit();
                }
                callback.onResult(result);
            }
        };
        // When AuthManager does not begin the operation, nothing starts and the callback is not
        // called from here.
        if (!authManager.beginOperation(operation, request.getMessage(), resultCallback)) {
            return;
        }
        // The type is recorded before verification; checkStatus sets it the same way before it
        // queries the trusted application.
        DeviceConfig.getInstance().setStatus(authType);
        // Removal goes straight to AuthManager without verifying the user.
        if (operation == 4) {
            authManager.finishRemove();
        } else if (isPassword()) {
            Intent intent = new Intent().setClassName(context,
                    operation == 2 ? PIN_SETTING_ACTIVITY : PIN_AUTH_ACTIVITY);
            // The PIN screens receive the user id and the transaction type.
            intent.putExtra(com.zenletra.sdk.c.d.a.PinExtras.USER_ID, request.getUserId());
            intent.putExtra(com.zenletra.sdk.c.d.a.PinExtras.TRANS_TYPE, request.getTransType());
            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } else if (usesSensor()) {
            // Status 1 goes out before the sensor starts listening.
            callback.onStatus(1);
            listen(operation, authManager, callback);
        } else {
            // the vendor service verifies this type itself
            callback.onStatus(1);
            callback.onStatus(100);
            // For non-sensor types this is the digest of the type number, because templateId has
            // no fingerprint list for them.
            DeviceConfig.getInstance().setAuthInfo(templateId());
            finish(operation, authManager);
        }
    }

    private void finish(int operation, AuthManager authManager) {
        // Operation 2 registers. Every other operation that reaches here authenticates, since
        // operation 4 never calls finish.
        if (operation == 2) {
            authManager.finishRegister();
        } else {
            authManager.finishAuthenticate();
        }
    }

    private void listen(final int operation, final AuthManager authManager, final OperationCallback callback) {
        final CancellationSignal current = new CancellationSignal();
        // Each call to listen replaces the shared signal, so a later listen or cancel makes this
        // operation's error callback stale.
        signal = current;
        // No CryptoObject is passed and the flags are 0. The callbacks run on the main thread
        // through the main-looper Handler.
        fingerprintManager().authenticate(null, current, 0, new FingerprintManager.AuthenticationCallback() {
            @Override
            public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                // Clearing the signal stops a later cancel() from cancelling a finished operation
                // or reporting 102.
                signal = null;
                callback.onStatus(100);
                DeviceConfig.getInstance().setAuthInfo(templateId());
                finish(operation, authManager);
            }

            @Override
            public void onAuthenticationFailed() {
                // A finger that did not match; the sensor keeps listening, so this is reported
                // only as a status.
                callback.onStatus(103);
            }

            @Override
            public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
                callback.onStatus(2);
            }

            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                // cancel() clears the signal before cancelling and reports 102 itself, so the
                // CANCELED error that follows is dropped here instead of being reported twice. An
                // error from a replaced listen is dropped the same way.
                if (signal != current) {
                    return;
                }
                signal = null;
                // FINGERPRINT_ERROR_TIMEOUT maps to 113 and either lockout to 129. Any error not
                // listed maps to 103.
                int code = errorCode == FingerprintManager.FINGERPRINT_ERROR_CANCELED ? 102
                        : errorCode == FingerprintManager.FINGERPRINT_ERROR_TIMEOUT ? 113
                        : errorCode == FingerprintManager.FINGERPRINT_ERROR_LOCKOUT
                          || errorCode == FingerprintManager.FINGERPRINT_ERROR_LOCKOUT_PERMANENT ? 129 : 103;
                authManager.reportError(code, String.valueOf(errString));
            }
        }, new Handler(Looper.getMainLooper()));
    }

    @Override
    public AuthenticatorInfo getInfo() {
        return new AuthenticatorInfo();
    }

    @Override
    public int getVersion(Context context) {
        // The context argument is not used. The version comes from the vendor service, and is 0
        // without it.
        IFAAManager manager = service();
        return manager != null ? manager.getVersion() : 0;
    }

    @Override
    public boolean isSupported() {
        // PIN and gesture are always supported, as is any type the service lists. Other sensor
        // types need detected hardware, and everything else is unsupported.
        if (isPassword() || service() != null) {
            return true;
        }
        FingerprintManager manager = usesSensor() ? fingerprintManager() : null;
        return manager != null && manager.isHardwareDetected();
    }

    @Override
    public void cancel() {
        // The signal is read once and cleared before cancelling, so onAuthenticationError sees a
        // different signal and stays silent. Only a running fingerprint operation can be cancelled
        // here.
        CancellationSignal current = signal;
        if (current != null) {
            signal = null;
            current.cancel();
            // peekInstance may return null, and then no error is reported.
            AuthManager authManager = AuthManager.peekInstance();
            if (authManager != null) {
                authManager.reportError(102, "Operation cancel.");
            }
        }
    }

    /** 2 registered, 1 or -1 the fingerprints changed or are gone since, 0 not registered. */
    @Override
    public int checkStatus(String token) {
        if (token == null) {
            return 0;
        }
        byte[] current = templateId();
        // Vendor path: the trusted application answers the status query and its first four data
        // bytes are read as a little-endian int. For example, bytes 02 00 00 00 give 2. A nonzero
        // result code gives 0.
        if (service() != null) {
            DeviceConfig.getInstance().setStatus(authType);
            DeviceConfig.getInstance().setAuthInfo(current);
            DeviceIdResult result = DeviceIdFetcher.execute(context, context.getPackageName(),
                    DeviceIdRequestType.STATUS, token.getBytes());
            return result.getCode() == 0 ? ByteBuffer.wrap(result.getData()).order(ByteOrder.LITTLE_ENDIAN).getInt() : 0;
        }
        // Keystore path: no user key for the token means the type is not registered.
        if (!UserKeyStore.hasKey(token.getBytes())) {
            return 0;
        }
        if (isPassword()) {
            return 2;
        }
        if (!isEnrolled()) {
            return -1;
        }
        // A missing saved digest counts as unchanged and gives 2; a differing one gives 1.
        String registered = preferences().getString("template_" + authType, null);
        return registered == null || Arrays.equals(EncodingUtil.decode(registered), current) ? 2 : 1;
    }

    /** What the sensor matches against: a digest of the enrolled fingerprints' ids (of the type for others). */
    private byte[] templateId() {
        StringBuilder ids = new StringBuilder();
        try {
            // Non-sensor types jump to the catch, as do reflection failures, and the type number
            // is hashed instead.
            if (!usesSensor()) {
                throw new UnsupportedOperationException();
            }
            FingerprintManager manager = fingerprintManager();
            // getEnrolledFingerprints and getBiometricId are reached by reflection. For example,
            // ids 3 and 7 build "3,7," before hashing.
            Method enrolled = manager.getClass().getMethod("getEnrolledFingerprints");
            for (Object fingerprint : (List<?>) enrolled.invoke(manager)) {
                ids.append(fingerprint.getClass().getMethod("getBiometricId").invoke(fingerprint)).append(',');
            }
        } catch (Exception e) {
            ids.append(authType);
        }
        // Because the id list is hashed, the same enrolled set gives the same digest, and adding
        // or removing a fingerprint changes it.
        return HashUtil.hash(HashUtil.HashAlgorithm.SHA256.getName(), ids.toString().getBytes());
    }

    private SharedPreferences preferences() {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
