/*
 * Password and fingerprint layer over HKEApi. initialize first initializes HKEApi and then wraps
 * its singleton, so both classes share one request queue, device info and native connection.
 * Shared operations (authentication, certificate download, server random and plain signing)
 * delegate to HKEApi. Setting, verifying and changing the password, and activating, deactivating
 * and signing with the fingerprint, build their own tasks, add them to the shared queue and tag
 * them for the matching cancel method. generateFingerprintSignatureObject prepares a Signature
 * from the alias read off the native connection.
 */
package cn.com.lorvatix.sdk.hke;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import cn.com.lorvatix.sdk.hke.data.AuthenticateInfo;
import cn.com.lorvatix.sdk.hke.data.CFCACertificate;
import cn.com.lorvatix.sdk.hke.util.BiometryUtil;
import cn.com.lorvatix.sdk.hke.util.DeviceInfo;
import cn.com.lorvatix.sdk.hke.util.LogSettings;
import cn.com.lorvatix.sdk.hke.util.Preconditions;
import cn.com.lorvatix.sdk.hke.util.PublicApi;
import cn.com.lorvatix.sdk.hke.util.Checks;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;

/**
 * The two state groups below reuse the same numbers with different meanings: 0 is READY for the
 * device state but DISABLE for the server state, and 3 is NOT_ENROLLED versus READY. Compare
 * values only against constants of the right group.
 */
@PublicApi
public class HKEWithPasswordApi {
    /**
     * 生物识别状态：硬件不可用
     */
    @PublicApi
    public static final int HKE_BIOMETRY_STATE_NOT_AVAILABLE = 2;
    /**
     * 生物识别状态：未录入生物识别信息
     */
    @PublicApi
    public static final int HKE_BIOMETRY_STATE_NOT_ENROLLED = 3;
    /**
     * 生物识别状态：Android系统版本过低
     */
    @PublicApi
    public static final int HKE_BIOMETRY_STATE_SYSTEM_VERION_LOW = 1;
    /**
     * 生物识别状态：就绪
     */
    @PublicApi
    public static final int HKE_BIOMETRY_STATE_READY = 0;

    /**
     * 服务端生物识别状态: 禁用
     */
    @PublicApi
    public static final int HKESERVER_BIOMETRY_STATE_DISABLE = 0;

    /**
     * 服务端生物识别状态: 未设置
     */
    @PublicApi
    public static final int HKESERVER_BIOMETRY_STATE_NOT_SET = 1;

    /**
     * 服务端生物识别状态: 需要更新
     */
    @PublicApi
    public static final int HKESERVER_BIOMETRY_STATE_NEED_UPDATE = 2;

    /**
     * 服务端生物识别状态: 就绪
     */
    @PublicApi
    public static final int HKESERVER_BIOMETRY_STATE_READY = 3;

    /**
     * 服务端生物识别状态: 不可用
     */
    @PublicApi
    public static final int HKESERVER_BIOMETRY_STATE_NOT_AVAILABLE = 4;
    /**
     * All four fields come from the HKEApi singleton in the constructor; none are created here.
     */
    private final HKEApi hkeApi;
    private final RequestQueue requestQueue;
    private final DeviceInfo deviceInfo;
    private final ConnectionApi connection;

    /**
     * Set once by initialize and null until then, which getInstance reports as a failed state
     * check.
     */
    private static HKEWithPasswordApi instance;

    @PublicApi
    public static String getHKELog(Context context) throws IOException {
        return HKEApi.getHKELog(context);
    }

    @PublicApi
    public static String getVersion() {
        return HKEApi.getVersion();
    }

    /**
     * @deprecated use {@link #initialize(Context, String, String, HKEServiceType)} instead
     */
    @Deprecated
    @PublicApi
    public static void initialize(Context appContext, String appId, String appSecret) {
        // HKEApi is initialized first because the constructor below needs HKEApi.getInstance,
        // which fails before that.
        HKEApi.initialize(appContext, appId, appSecret);
        // As in HKEApi, a second call does not replace the wrapper, and HKEApi itself also ignores
        // the new arguments.
        if (instance == null) {
            instance = new HKEWithPasswordApi(HKEApi.getInstance());
        }
    }

    @PublicApi
    public static void initialize(Context appContext, String appId, String appSecret, HKEServiceType hkeServiceType) {
        // Same order as the deprecated form: build HKEApi, then wrap its instance once.
        HKEApi.initialize(appContext, appId, appSecret, hkeServiceType);
        if (instance == null) {
            instance = new HKEWithPasswordApi(HKEApi.getInstance());
        }
    }

    /**
     * 获取指纹状态
     *
     * @param appContext 应用context
     * @return {@link #HKE_BIOMETRY_STATE_READY}{@link #HKE_BIOMETRY_STATE_SYSTEM_VERION_LOW}
     * {@link #HKE_BIOMETRY_STATE_NOT_AVAILABLE}{@link #HKE_BIOMETRY_STATE_NOT_ENROLLED}
     */
    @SuppressLint("MissingPermission")
    @PublicApi
    public static int getBiometryState(Context appContext) {
        // Static and usable before initialize; the application context is passed on, and the
        // result is one of the HKE_BIOMETRY_STATE values documented above.
        return BiometryUtil.getBiometryState(appContext.getApplicationContext());
    }

    /**
     * 设置信息和错误信息语言
     *
     * @param languageType 语言类型
     */
    @PublicApi
    public static void setLanguage(int languageType) {
        HKEApi.setLanguage(languageType);
    }

    /**
     * 获取密码管理
     */
    @PublicApi
    public static HKEWithPasswordApi getInstance() {
        // Fails the state check until one of this class's initialize methods has run; initializing
        // only HKEApi is not enough.
        Checks.checkState(instance != null, "Should call initialize before getInstance");
        return instance;
    }

    private HKEWithPasswordApi(HKEApi hkeApi) {
        this.hkeApi = hkeApi;
        // Reusing the queue means the tag-based cancels in both classes act on the same tasks.
        this.requestQueue = hkeApi.getRequestQueue();
        this.deviceInfo = hkeApi.getDeviceInfo();
        this.connection = hkeApi.getConnection();
    }

    /**
     * 取消所有任务
     */
    @PublicApi
    public void cancelAll() {
        // Cancels through the shared queue, so this class's password and fingerprint tasks are
        // covered too.
        hkeApi.cancelAll();
    }

    /**
     * 取消设备认证
     */
    @PublicApi
    public void cancelAuthenticate() {
        hkeApi.cancelAuthenticate();
    }

    /**
     * 取消修改密码
     *
     * @see #changePassword(String, String, String, String, Callback)
     */
    @PublicApi
    public void cancelChangePassword() {
        // The tag string must match the one given in changePassword.
        requestQueue.cancel("CHANGE_PASSWORD");
    }

    /**
     * 取消下载证书
     */
    @PublicApi
    public void cancelDownloadCertificate() {
        hkeApi.cancelDownloadCertificate();
    }

    /**
     * 取消获取服务端随机数
     */
    @PublicApi
    public void cancelRequestHKEServerRandom() {
        // Covers every server-random variant, since all share one tag.
        hkeApi.cancelRequestHKEServerRandom();
    }

    /**
     * 取消设置密码
     *
     * @see #setPassword(String, String, Callback)
     */
    @PublicApi
    public void cancelSetPassword() {
        // Matches the SET_PASSWORD tag given in setPassword.
        requestQueue.cancel("SET_PASSWORD");
    }

    /**
     * 取消证书签名
     */
    @PublicApi
    public void cancelSign() {
        hkeApi.cancelSign();
    }

    /**
     * 取消指纹签名
     */
    @PublicApi
    public void cancelSignBusinessMessageByFingerprint() {
        // Matches the tag set at the end of signBusinessMessageByFingerprint.
        requestQueue.cancel("SIGN_BY_FINGERPRINT");
    }

    /**
     * 取消验证密码
     *
     * @see #verifyPassword(String, String, Callback)
     */
    @PublicApi
    public void cancelVerifyPassword() {
        // Matches the VERIFY_PASSWORD tag given in verifyPassword.
        requestQueue.cancel("VERIFY_PASSWORD");
    }

    /**
     * 取消开启指纹
     *
     * @see #activateFingerprint(Signature, Callback)
     */
    @PublicApi
    public void cancelActivateFingerprint() {
        // Matches the tag given in activateFingerprint.
        requestQueue.cancel("ACTIVATE_FINGERPRINT");
    }

    /**
     * 取消关闭指纹
     *
     * @see #deactivateFingerprint(Callback)
     */
    @PublicApi
    public void cancelDeactivateFingerprint() {
        // Matches the tag given in deactivateFingerprint.
        requestQueue.cancel("DEACTIVATE_FINGERPRINT");
    }

    /**
     * @return 当前手机是否支持SE
     */
    @PublicApi
    public boolean isSupportSE() {
        // Same DeviceInfo answer as HKEApi.isSupportSE.
        return hkeApi.isSupportSE();
    }

    /**
     * 设置密码
     *
     * @param newPassword     密码
     * @param confirmPassword 确认密码
     * @param callback        设置新密码结果
     */
    @PublicApi
    public void setPassword(final String newPassword, final String confirmPassword, final Callback<Void> callback) {
        // The task's Integer result is discarded; callers only get a null Void on success.
        RequestTask task = new SetPasswordTask(newPassword, confirmPassword, new TaskResult.SuccessListener<Integer>() {
            @Override
            public void onSuccess(Integer result) {
                if (callback != null) {
                    callback.onResult(null);
                }
            }
        }, new TaskResult.ErrorListener() {
            @Override
            public void onError(HKEException error) {
                if (callback != null) {
                    callback.onError(error);
                }
            }
        });
        // Tagged after add so cancelSetPassword can find it.
        requestQueue.add(task).setTag("SET_PASSWORD");
    }

    /**
     * 验证用户密码
     *
     * @param oldPassword     原有密码
     * @param confirmPassword 确认密码
     * @param callback        密码验证结果
     */
    @PublicApi
    public void verifyPassword(String oldPassword, String confirmPassword, final Callback<Void> callback) {
        // Same pattern as setPassword: both password strings go to the task, and success reports
        // null.
        RequestTask task = new VerifyPasswordTask(oldPassword, confirmPassword, new TaskResult.SuccessListener<Integer>() {
            @Override
            public void onSuccess(Integer result) {
                if (callback != null) {
                    callback.onResult(null);
                }
            }
        }, new TaskResult.ErrorListener() {
            @Override
            public void onError(HKEException error) {
                if (callback != null) {
                    callback.onError(error);
                }
            }
        });
        requestQueue.add(task).setTag("VERIFY_PASSWORD");
    }

    /**
     * 修改用户密码
     *
     * @param oldPassword      原密码
     * @param newPassword      新密码
     * @param extra1           附加数据1
     * @param extra2           附加数据2
     * @param changePwdHandler 修改密码结果
     */
    @PublicApi
    public void changePassword(String oldPassword, String newPassword, String extra1, String extra2, final Callback<Void> changePwdHandler) {
        // extra1 and extra2 pass to the task unchanged; a null changePwdHandler means the outcome
        // is dropped.
        RequestTask task = new ChangePasswordTask(oldPassword, newPassword, extra1, extra2, new TaskResult.SuccessListener<Integer>() {
            @Override
            public void onSuccess(Integer result) {
                if (changePwdHandler != null) {
                    changePwdHandler.onResult(null);
                }
            }
        }, new TaskResult.ErrorListener() {
            @Override
            public void onError(HKEException error) {
                if (changePwdHandler != null) {
                    changePwdHandler.onError(error);
                }
            }
        });
        requestQueue.add(task).setTag("CHANGE_PASSWORD");
    }

    /**
     * 设备认证
     *
     * @param serverSignatureBase64Str 服务端下发的设备签名信息
     * @param callback                 设备认证的返回结果
     */
    @PublicApi
    public void authenticateWithServerSignature(String serverSignatureBase64Str, final Callback<AuthenticateInfo> callback) {
        // Delegates, so the task lands in the shared queue under HKEApi's tag, which
        // cancelAuthenticate here also targets.
        hkeApi.authenticateWithServerSignature(serverSignatureBase64Str, callback);
    }

    /**
     * 下载证书
     *
     * @param callback 下载证书的结果
     */
    @PublicApi
    public void downloadCertificate(Callback<CFCACertificate> callback) {
        // Delegates, so cancelDownloadCertificate in either class can cancel it.
        hkeApi.downloadCertificate(callback);
    }

    /**
     * 请求HKE服务端随机数
     * 详见{@link HKEApi#requestHKEServerRandom(String, String, String, String, String, Callback)}
     */
    @PublicApi
    public void requestHKEServerRandom(String accountRealId, String msgId, String bizName, String serialNumber, String dataForSignature, Callback<String> serverRandomHandler) {
        // The HKEApi method it calls is deprecated and turns a null msgId into "0".
        hkeApi.requestHKEServerRandom(accountRealId, msgId, bizName, serialNumber, dataForSignature, serverRandomHandler);
    }

    /**
     * 请求HKE服务端随机数
     * 详见{@link HKEApi#requestHKEServerRandom(String, String, String, String, String, String, Callback)}
     */
    @PublicApi
    public void requestHKEServerRandom(final String accountRealId, String msgId, final String bizName,
                                       final String serialNumber, String dataForSignature, String ip, final Callback<String> callback) {
        hkeApi.requestHKEServerRandom(accountRealId, msgId, bizName, serialNumber, dataForSignature, ip, callback);
    }

    /**
     * 请求HKE服务端随机数(待签数据已被加密)
     *
     * @param encryptedData 待签数据密文
     */
    @PublicApi
    public void requestHKEServerRandomWithEncryptedData(final String accountRealId, String msgId, final String bizName,
                                                        final String serialNumber, String encryptedData, String extData,
                                                        String extInfo, final Callback<String> callback) {
        hkeApi.requestHKEServerRandomWithEncryptedData(accountRealId, msgId, bizName, serialNumber, encryptedData, extData, extInfo, callback);
    }

    /**
     * 请求HKE服务端随机数(待签数据已被加密)
     *
     * @param encryptedData 待签数据密文
     * @param ip            客户端ip
     */
    @PublicApi
    public void requestHKEServerRandomWithEncryptedData(final String accountRealId, String msgId, final String bizName,
                                                        final String serialNumber, String encryptedData, String extData,
                                                        String extInfo, String ip, final Callback<String> callback) {
        // ip is passed last here, and HKEApi moves it ahead of extData and extInfo for the task.
        hkeApi.requestHKEServerRandomWithEncryptedData(accountRealId, msgId, bizName, serialNumber, encryptedData, extData, extInfo, ip, callback);
    }

    /**
     * 指纹激活
     *
     * @param bioAuthSignature 指纹签名对象
     * @param activateCallback 指纹激活结果
     */
    @PublicApi
    public void activateFingerprint(final Signature bioAuthSignature, final Callback<Void> activateCallback) {
        // The Signature is passed as given: the task's verify only rejects null, and run hands it,
        // with the key store and the fingerprint alias, to BiometryUtil.sign.
        RequestTask task = new ActivateFingerprintTask(bioAuthSignature, deviceInfo.getKeyStore(),
                new TaskResult.SuccessListener<Integer>() {
                    @Override
                    public void onSuccess(Integer result) {
                        if (activateCallback != null) {
                            activateCallback.onResult(null);
                        }
                    }
                },
                new TaskResult.ErrorListener() {
                    @Override
                    public void onError(HKEException error) {
                        if (activateCallback != null) {
                            activateCallback.onError(error);
                        }
                    }
                }
        );
        // Tag used by cancelActivateFingerprint.
        requestQueue.add(task).setTag("ACTIVATE_FINGERPRINT");
    }

    /**
     * 关闭指纹
     *
     * @param deactivateCallback 关闭指纹结果
     */
    @PublicApi
    public void deactivateFingerprint(final Callback<Void> deactivateCallback) {
        // The task takes no inputs besides the listeners, and its Integer result reaches the
        // callback as null.
        RequestTask task = new DeactivateFingerprintTask(
                new TaskResult.SuccessListener<Integer>() {
                    @Override
                    public void onSuccess(Integer result) {
                        if (deactivateCallback != null) {
                            deactivateCallback.onResult(null);
                        }
                    }
                },
                new TaskResult.ErrorListener() {
                    @Override
                    public void onError(HKEException error) {
                        if (deactivateCallback != null) {
                            deactivateCallback.onError(error);
                        }
                    }
                }
        );
        requestQueue.add(task).setTag("DEACTIVATE_FINGERPRINT");
    }

    /**
     * 使用指纹签名业务消息
     *
     * @param signParams          签名参数
     * @param selectedCertificate 选中的证书
     * @param bioAuthSignature    指纹签名对象
     * @param callback            请求结果
     */
    @PublicApi
    public void signBusinessMessageByFingerprint(String signParams, String selectedCertificate,
                                                 Signature bioAuthSignature, Callback<String> callback){
        // add is called directly on the new task and the tag is set on what it returns, the same
        // sequence the other methods follow with a local variable.
        requestQueue.add(new SignBusinessMessageByFingerprintTask(signParams, selectedCertificate, bioAuthSignature,
                deviceInfo.getKeyStore(), new TaskResult.SuccessListener<String>() {
            @Override
            public void onSuccess(String result) {
                if (callback != null) {
                    callback.onResult(result);
                }
            }
        }, new TaskResult.ErrorListener() {
            @Override
            public void onError(HKEException error){
                if (callback != null) {
                    callback.onError(error);
                }
            }
        })).setTag("SIGN_BY_FINGERPRINT");
    }

    /**
     * 获取证书签名
     *
     * @param signParams          签名参数
     * @param selectedCertificate 选中的证书
     * @param extData             扩展字段
     * @param extInfo             扩展字段
     * @param callback            请求结果
     */
    @PublicApi
    public void signMessageWithBusinessMessage(String signParams, String selectedCertificate, String extData, String extInfo, final Callback<String> callback) {
        // Unlike the HKEApi overload, this one passes the caller's extData and extInfo instead of
        // nulls, but it uses the same SIGN tag, so cancelSign cancels both.
        RequestTask task = new SignMessageTask(signParams, selectedCertificate, extData, extInfo,
                new TaskResult.SuccessListener<String>() {
                    @Override
                    public void onSuccess(String result) {
                        if (callback != null) {
                            callback.onResult(result);
                        }
                    }
                }, new TaskResult.ErrorListener() {
            @Override
            public void onError(HKEException error) {
                if (callback != null) {
                    callback.onError(error);
                }
            }
        });
        requestQueue.add(task).setTag("SIGN");
    }

    /**
     * 获取指纹签名对象
     *
     * @param isSignaturePrepared 为true时先对指纹密钥做处理，再初始化签名对象
     * @return 指纹签名对象，系统版本低于Android M或不支持SHA256withECDSA时返回null
     * @throws HKEException 异常
     */
    @PublicApi
    public Signature generateFingerprintSignatureObject(boolean isSignaturePrepared) throws HKEException {
        // Checks run in a fixed order: API level first, then algorithm lookup, then the alias.
        // Devices below Android M get null without touching the native connection.
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                return null;
            }
            // Throws NoSuchAlgorithmException when no provider offers SHA256withECDSA, and the
            // catch below turns that into null.
            Signature signature = Signature.getInstance("SHA256withECDSA");
            // The alias comes from the native library through connection.alias(), and an empty one
            // is checked before any key work.
            String alias = connection.alias();
            Preconditions.checkArgument(!TextUtils.isEmpty(alias), 269090819);
            // With true, BiometryUtil.initKey runs on the device key generator for this alias
            // before the signature is initialized. With false, the signature is initialized
            // against whatever the key store already holds for the alias.
            if (isSignaturePrepared) {
                BiometryUtil.initKey(deviceInfo.getKeyGenerator(), alias);
            }
            BiometryUtil.initSignature(deviceInfo.getKeyStore(), signature, alias);
            return signature;
        } catch (NoSuchAlgorithmException e) {
            // Logged at error level, the level HKEApi.initialize sets on the logger.
            LogSettings.Logger.error(HKEWithPasswordApi.class, "SHA256withECDSA not support");
            return null;
        }
    }
}
