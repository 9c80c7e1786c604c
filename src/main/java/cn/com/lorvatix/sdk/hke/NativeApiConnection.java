/*
 * Java side of the native hke library. Loading the class loads the library, and the constructor
 * immediately passes the app credentials, data file path, device id and brand, service type
 * ordinal and current language to native initialize. Tasks run through execute, which calls
 * task.run with this object so each task can call the package-level native methods directly;
 * alias() exposes the native fingerprint alias through ConnectionApi. Most native calls return a
 * JniResult, which ActivateFingerprintTask, for one, checks with isSuccess and rethrows through
 * getError.
 */
package cn.com.lorvatix.sdk.hke;

import android.content.Context;

import cn.com.lorvatix.sdk.hke.data.AuthenticateInfo;
import cn.com.lorvatix.sdk.hke.data.CFCACertificate;
import cn.com.lorvatix.sdk.hke.data.DataStore;
import cn.com.lorvatix.sdk.hke.data.JniResult;
import cn.com.lorvatix.sdk.hke.util.Constants;
import cn.com.lorvatix.sdk.hke.util.DeviceInfo;

import java.util.List;

class NativeApiConnection implements NativeCallback, ConnectionApi {

    static {
        // Runs once when the class is first loaded, so the library is present before the
        // constructor's native initialize call.
        System.loadLibrary("hke");
    }

    NativeApiConnection(Context appContext, String appId, String appSecret, HKEServiceType hkeServiceType, DataStore dataStore, DeviceInfo deviceInfo) {
        // hkeServiceType.ordinal() is what reaches native code, so reordering HKEServiceType's
        // constants changes the environment value sent.
        initialize(appContext, appId, appSecret,
                dataStore.getDataFilePath(appContext), deviceInfo.getDeviceId(), deviceInfo.getDeviceBrand(), hkeServiceType.ordinal(), Constants.getLanguage());
    }

    @Override
    public TaskResult execute(RequestTask task) throws HKEException {
        // Runs the task on the calling thread and lets its HKEException propagate to whoever
        // called execute.
        return task.run(this);
    }

    private native void initialize(Context context, String appId, String appSecret, String dataFilePath, String deviceId, String deviceBrand, int environment, int language);

    @Override
    public String alias() {
        // Same native call as getFingerprintAlias, exposed through ConnectionApi for
        // HKEWithPasswordApi.
        return getFingerprintAlias();
    }

    native String getLocalCertSn(String accountRealId, String msgId, String bizName, String certSn, String dataForSignature);

    native String getFingerprintAlias();

    native String getFingerprintAuthInfo();

    /**
     * Device Authenticate 设备认证
     */
    native JniResult<AuthenticateInfo> authenticate(String base64Jwt);

    native JniResult<Void> activateFingerprint(String publicKey, String authInfoSignature);

    native JniResult<Void> requestSMSCode();

    native JniResult<Void> verifySMSCode(String smsCode);

    native JniResult<Void> setPassword(String newPassword, String confirmPassword);

    native JniResult<Void> verifyPassword(String password, String confirmPassword);

    native JniResult<Void> changePassword(String oldPassword, String newPassword, String extra1, String extra2);

    native JniResult<Void> deactivateFingerprint();

    /**
     * Certificate command 证书操作
     */
    native JniResult<String> signMessage(String msgId, String bizName, String dataForSignature, String selectedCertificate);

    native JniResult<String> signMessageByFingerprint(String msgId, String bizName, String dataForSignature);

    native JniResult<String> requestServerRandom(String userId, String msgId, String bizName, String selectedCertificate, String dataForSignature, String userProvidedData, String pinCodeData, String userProvidedInfo, String extDataJson, String complexData, String userProvidedData1);

    native JniResult<Void> downloadCertificate();

    native JniResult<Void> revokeDevice(String accountId, String reason, String pinCode, String cPinCode);

    private native JniResult<List<CFCACertificate>> getCertificatesCore();

    List<CFCACertificate> getCertificates() throws HKEException {
        // Unwraps the native JniResult with getResult, keeping the core native call private.
        return getCertificatesCore().getResult();
    }
}
