/*
 * Public entry point of the SDK. A process-wide instance, built once by initialize, owns the
 * device info, data store and native connection, plus a request queue that is started right after
 * construction. Each request method wraps its arguments in a task, adapts the caller's Callback
 * into success and error listeners that skip a null callback, adds the task to the queue and tags
 * it; the cancel methods cancel by those same tags. getInstance fails its state check until
 * initialize has run. The package-level getters let HKEWithPasswordApi reuse the same queue,
 * connection and device info.
 */
package cn.com.lorvatix.sdk.hke;

import android.content.Context;
import android.util.Log;

import cn.com.lorvatix.sdk.hke.data.AuthenticateInfo;
import cn.com.lorvatix.sdk.hke.data.CFCACertificate;
import cn.com.lorvatix.sdk.hke.data.DataStore;
import cn.com.lorvatix.sdk.hke.util.Checks;
import cn.com.lorvatix.sdk.hke.util.Constants;
import cn.com.lorvatix.sdk.hke.util.DeviceInfo;
import cn.com.lorvatix.sdk.hke.util.LogFiles;
import cn.com.lorvatix.sdk.hke.util.LogSettings;
import cn.com.lorvatix.sdk.hke.util.Preconditions;
import cn.com.lorvatix.sdk.hke.util.PublicApi;

import java.io.File;
import java.io.IOException;

@PublicApi
public class HKEApi {

    private static final Class<?> selfClass = HKEApi.class;

    /**
     * Device info is shared: the data store and native connection take it at construction, and the
     * key store handed to tasks comes from it.
     */
    private final DeviceInfo deviceInfo;
    private final DataStore dataStore;
    private final RequestQueue requestQueue;
    /**
     * The same object the queue executes tasks on, held as ConnectionApi so HKEWithPasswordApi can
     * read the fingerprint alias through it.
     */
    private final ConnectionApi connection;

    private static HKEApi instance;
    private static final Object lock = new Object();

    @PublicApi
    public static String getHKELog(Context context) throws IOException {
        // The log file has a fixed name inside the app's private files directory; a read failure
        // reaches the caller as IOException.
        String path = context.getFilesDir() + File.separator + "hke_mlog.dat";
        File file = new File(path);
        // The bytes returned by LogFiles.readFile are decoded with the platform default charset.
        return new String(LogFiles.readFile(file));
    }

    /**
     * @return 返回hke的版本号
     */
    @PublicApi
    public static String getVersion() {
        return "5.6.0.2";
    }

    /**
     * @deprecated use {@link #initialize(Context, String, String, HKEServiceType)} instead
     */
    @Deprecated
    @PublicApi
    public static void initialize(Context appContext, String appId, String appSecret) {
        // Uses HKEServiceType.PRODUCT as the service type; otherwise the same as the four-argument
        // form.
        initialize(appContext, appId, appSecret, HKEServiceType.PRODUCT);
    }

    /**
     * @param appContext     context
     * @param appId          应用id
     * @param appSecret      应用secret
     * @param hkeServiceType hke服务类型
     */
    @PublicApi
    public static void initialize(Context appContext, String appId, String appSecret, HKEServiceType hkeServiceType) {
        // The log level is reset to ERROR on every call, even when the instance already exists.
        LogSettings.Logger.setLogLevel(Log.ERROR);
        Checks.checkNotNull(appContext, "context must not be null");
        Checks.checkNotNull(hkeServiceType, "hkeServiceType must not be null");
        // Only the first call builds the instance; later calls with another app id, secret or
        // service type leave the existing instance untouched.
        if (instance == null) {
            // The application context is stored rather than the passed one, which keeps the
            // singleton from referencing a short-lived Activity; app id and secret go through
            // Preconditions.normalize first.
            instance = new HKEApi(appContext.getApplicationContext(), Preconditions.normalize(appId), Preconditions.normalize(appSecret), hkeServiceType);
            // The queue is started once, right after construction, and only from this first call.
            instance.requestQueue.start();
        }
    }

    /**
     * 设置信息和错误信息语言
     *
     * @param languageType 语言类型
     */
    @PublicApi
    public static void setLanguage(int languageType) {
        Constants.setLanguage(languageType);
    }

    @PublicApi
    public static HKEApi getInstance() {
        // Fails the state check with this message when initialize has not run yet.
        Checks.checkState(instance != null, "Should call initialize before getInstance");
        return instance;
    }

    /**
     * Order matters: DeviceInfo must exist before DataStore and the native connection, which both
     * read it. Constructing NativeApiConnection loads the native library and runs native
     * initialize with the current language from Constants, so a language set after this point is
     * not passed to that call.
     */
    private HKEApi(Context appContext, String appId, String appSecret, HKEServiceType hkeServiceType) {
        this.deviceInfo = new DeviceInfo(appContext);
        this.dataStore = new DataStore(appContext, deviceInfo);
        NativeApiConnection nativeApiConnection = new NativeApiConnection(appContext, appId, appSecret, hkeServiceType, dataStore, deviceInfo);
        this.requestQueue = new RequestQueue(nativeApiConnection);
        this.connection = nativeApiConnection;
    }

    /**
     * 取消所有任务
     *
     * @see #cancelDownloadCertificate()
     * @see #cancelAuthenticate()
     * @see #cancelRequestHKEServerRandom()
     * @see #cancelSign()
     */
    @PublicApi
    public void cancelAll() {
        // Delegates to the queue's cancelAll; this queue also holds the password and fingerprint
        // tasks added by HKEWithPasswordApi.
        requestQueue.cancelAll();
    }

    /**
     * 取消设备认证
     *
     * @see #authenticateWithServerSignature(String, Callback)
     */
    @PublicApi
    public void cancelAuthenticate() {
        // Tags are plain strings that must match the setTag value used when the task was added.
        requestQueue.cancel("DEVICE_AUTHENTICATE");
    }

    /**
     * 取消下载证书
     *
     * @see #downloadCertificate(Callback)
     */
    @PublicApi
    public void cancelDownloadCertificate() {
        requestQueue.cancel("DOWNLOAD_CERTIFICATE");
    }

    /**
     * 取消获取服务端随机数
     *
     * @see #requestHKEServerRandom(String, String, String, String, String, String, Callback)
     */
    @PublicApi
    public void cancelRequestHKEServerRandom() {
        // All four server-random variants are tagged SR_REQUEST, so this cancels any of them.
        requestQueue.cancel("SR_REQUEST");
    }

    /**
     * 取消证书签名
     *
     * @see #signMessageWithBusinessMessage(String, String, Callback)
     */
    @PublicApi
    public void cancelSign() {
        requestQueue.cancel("SIGN");
    }

    /**
     * @return 当前手机是否支持SE
     */
    @PublicApi
    public boolean isSupportSE() {
        // Answered from DeviceInfo; no queue or native call is involved.
        return deviceInfo.isSupportSE();
    }

    /**
     * 设备认证
     *
     * @param serverSignatureBase64Str 服务端下发的设备签名信息
     * @param callback                 设备认证的返回结果
     */
    @PublicApi
    public void authenticateWithServerSignature(String serverSignatureBase64Str, final Callback<AuthenticateInfo> callback) {
        // A null callback is allowed: both listeners check it, so the task still runs and its
        // outcome is dropped. The same pattern holds for every request method below.
        RequestTask task = new AuthenticateTask(
                serverSignatureBase64Str, deviceInfo.getKeyStore(),
                new TaskResult.SuccessListener<AuthenticateInfo>() {
                    @Override
                    public void onSuccess(AuthenticateInfo result) {
                        if (callback != null) {
                            callback.onResult(result);
                        }
                    }
                },
                new TaskResult.ErrorListener() {
                    @Override
                    public void onError(HKEException error) {
                        if (callback != null) {
                            callback.onError(error);
                        }
                    }
                }
        );
        // The tag is set on the value add returns, matching cancelAuthenticate.
        requestQueue.add(task).setTag("DEVICE_AUTHENTICATE");
    }

    /**
     * 下载证书
     *
     * @param callback 下载证书的结果
     */
    @PublicApi
    public void downloadCertificate(final Callback<CFCACertificate> callback) {
        RequestTask task = new DownloadCertificateTask(
                new TaskResult.SuccessListener<CFCACertificate>() {
                    @Override
                    public void onSuccess(CFCACertificate result) {
                        if (callback != null) {
                            callback.onResult(result);
                        }
                    }
                },
                new TaskResult.ErrorListener() {
                    @Override
                    public void onError(HKEException error) {
                        if (callback != null) {
                            callback.onError(error);
                        }
                    }
                }
        );
        requestQueue.add(task).setTag("DOWNLOAD_CERTIFICATE");
    }

    /**
     * 请求HKE服务端随机数
     *
     * @param accountRealId    账户id
     * @param msgId            业务消息ID，为null时使用"0"
     * @param bizName          业务类型名称
     * @param serialNumber     证书的SN
     * @param dataForSignature 待签名的原文数据
     * @param callback         请求结果
     */
    @Deprecated
    @PublicApi
    public void requestHKEServerRandom(final String accountRealId, String msgId, final String bizName,
                                       final String serialNumber, String dataForSignature, final Callback<String> callback) {
        // A null msgId becomes "0"; the two empty strings take the positions where the encrypted
        // variant passes the caller's extData and extInfo.
        RequestTask task = new ServerRandomTask(accountRealId, msgId == null ? "0" : msgId, bizName, serialNumber, dataForSignature, "", "",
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
        requestQueue.add(task).setTag("SR_REQUEST");
    }

    /**
     * 请求HKE服务端随机数
     *
     * @param ip 客户端ip
     */
    @PublicApi
    public void requestHKEServerRandom(final String accountRealId, String msgId, final String bizName,
                                       final String serialNumber, String dataForSignature, String ip,
                                       final Callback<String> callback) {
        // Here the client ip sits before the two empty strings, matching ServerRandomExtTask's
        // argument order; a null ip is passed on unchanged.
        RequestTask task = new ServerRandomExtTask(accountRealId, msgId == null ? "0" : msgId, bizName, serialNumber, dataForSignature, ip,
                "", "", new TaskResult.SuccessListener<String>() {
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
        requestQueue.add(task).setTag("SR_REQUEST");
    }

    /**
     * 请求HKE服务端随机数(待签数据已被加密)
     *
     * @param encryptedData 待签数据的密文
     */
    @Deprecated
    @PublicApi
    public void requestHKEServerRandomWithEncryptedData(final String accountRealId, String msgId, final String bizName,
                                                        final String serialNumber, String encryptedData, String extData,
                                                        String extInfo, final Callback<String> callback) {
        // Arguments go straight through except msgId, which becomes "0" when null.
        RequestTask task = new EncryptedServerRandomTask(accountRealId, msgId == null ? "0" : msgId, bizName, serialNumber, encryptedData, extData, extInfo,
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
        requestQueue.add(task).setTag("SR_REQUEST");
    }

    /**
     * 请求HKE服务端随机数(待签数据已被加密)
     *
     * @param encryptedData 待签数据的密文
     * @param ip            客户端ip
     */
    @PublicApi
    public void requestHKEServerRandomWithEncryptedData(final String accountRealId, String msgId, final String bizName,
                                                        final String serialNumber, String encryptedData, String extData,
                                                        String extInfo, String ip, final Callback<String> callback) {
        // Note the order: ip comes right after encryptedData and before extData and extInfo,
        // unlike this method's own parameter list.
        RequestTask task = new EncryptedServerRandomExtTask(accountRealId, msgId == null ? "0" : msgId, bizName, serialNumber, encryptedData, ip,
                extData, extInfo, new TaskResult.SuccessListener<String>() {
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
        requestQueue.add(task).setTag("SR_REQUEST");
    }

    /**
     * 获取业务消息签名
     *
     * @param bizContent          业务消息内容
     * @param selectedCertificate 选中的证书
     * @param callback            请求结果
     */
    @PublicApi
    public void signMessageWithBusinessMessage(final String bizContent, final String selectedCertificate, final Callback<String> callback) {
        // extData and extInfo are passed as null here; the HKEWithPasswordApi overload supplies
        // them.
        RequestTask task = new SignMessageTask(bizContent, selectedCertificate, null, null,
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
     * Package-level accessors let HKEWithPasswordApi share this instance's queue, device info and
     * connection instead of creating its own.
     */
    RequestQueue getRequestQueue() {
        return requestQueue;
    }

    DataStore getDataStore() {
        return dataStore;
    }

    ConnectionApi getConnection() {
        return connection;
    }

    DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

}
