/*
 * Builds the status-query request for the IFAA server and interprets the server's reply, importing
 * synchronised keys when needed. startStatusCheck fills an IFAARequest from the base info and the
 * SDK client info. When the system IFAA manager does not support the configured auth type, it
 * checks for a local user key and device keys, and if any is missing it starts a key exchange and
 * attaches a Base64 sync request. When the token is non-null and no sync is needed, it answers
 * from the local authenticator instead of returning the request. parseServerResponse reads the
 * flags and key exchanger left by that call to decrypt and import what the server sends, then
 * defers to checkLocalStatus. checkLocalStatus maps the authenticator's status code to a result
 * and decides whether the saved token survives.
 */
package com.valmeza.ifaa.auth;

import android.os.Build;
import android.util.Base64;

import com.valmeza.core.data.GsonUtil;
import com.valmeza.core.device.DeviceUtil;
import com.valmeza.core.utils.MyLog;
import com.valmeza.core.utils.StringUtil;
import com.valmeza.ifaa.IFAAAuthTypeEnum;
import com.valmeza.ifaa.IFAABaseInfo;
import com.valmeza.ifaa.IFAACommon;
import com.valmeza.ifaa.IFAAManager;
import com.valmeza.ifaa.bean.IFAARequest;
import com.valmeza.ifaa.bean.IFAAResponse;
import com.valmeza.ifaa.bean.IFAAResult;
import com.valmeza.ifaa.bean.KeyExchange;
import com.valmeza.ifaa.bean.SessionKey;
import com.valmeza.ifaa.bean.SyncRequest;
import com.valmeza.ifaa.bean.SyncResponse;
import com.valmeza.ifaa.constants.Common;
import com.valmeza.ifaa.constants.EtasCipherSuite;
import com.valmeza.ifaa.utils.IfaaSharedPreferences;
import com.google.gson.Gson;
import com.zenletra.sdk.auth.DeviceKeyManager;
import com.zenletra.sdk.auth.ContextHolder;
import com.zenletra.sdk.auth.KeyExchanger;
import com.zenletra.sdk.auth.PinStore;
import com.zenletra.sdk.auth.UserKeyStore;
import com.zenletra.sdk.d.StringHelper;

/**
 * Holds the sync flags and key exchanger set by startStatusCheck, so parseServerResponse must be
 * called on the same instance after it.
 */
public class RegistrationHandler {

    /**
     * Both stay null when the constructor receives null base info; the public methods dereference
     * them without checks, so callers must pass non-null base info.
     */
    private IFAABaseInfo baseInfo = null;
    private IfaaSharedPreferences sharedPrefs = null;

    /**
     * The sync flags are reset at the start of each full startStatusCheck run and raised only in
     * compat mode when keys are missing; parseServerResponse uses them to decide which encrypted
     * fields it expects.
     */
    private boolean needDeviceSync = false;
    private boolean needUserSync = false;
    /**
     * Created only when startStatusCheck requests a sync; it holds the client half of the
     * exchange, which deriveSessionKey needs later, so a fresh exchanger would not match the
     * server's reply.
     */
    private KeyExchanger keyExchanger = null;


    public RegistrationHandler(IFAABaseInfo ifaaBaseInfo) {
        // The initialisation check only logs, and construction continues either way.
        if (!IFAAManager.isInit) {
            MyLog.error("请在Application中调用ETASManager.IFAAInit(context);进行IFAA初始化，否则将会出现不可预测的异常");
        }
        if (StringUtil.isNull(ifaaBaseInfo)) {
            MyLog.error("传入参数错误, ifaaBaseInfo == null");
            return;
        }
        // The preferences built from this base info hold the saved IFAA token read by
        // startStatusCheck and written by the other two methods.
        this.sharedPrefs = new IfaaSharedPreferences(ifaaBaseInfo);
        this.baseInfo = ifaaBaseInfo;
    }

    public IFAAResult startStatusCheck() {
        IFAAResult ifaaResult = null;

        // This early return happens before the flags are reset, so they keep whatever an earlier
        // call on this instance left in them.
        if (StringUtil.isBlank(baseInfo.getAuthenticator().getDeviceId())) {
            MyLog.error("TEE 错误:deviceId == null");
            ifaaResult = new IFAAResult(IFAACommon.IFAA_STATUS_RESULT_TEE_ERROR, "TEE 错误:deviceId == null");
            return ifaaResult;
        }

        // The token may be null; that case alone forces the request JSON to be returned instead of
        // a local check.
        String token = sharedPrefs.getIfaaToken();
        IFAARequest ifaaRequest = new IFAARequest();
        ifaaRequest.setVer(baseInfo.getRequestVersion());
        ifaaRequest.setTransId(baseInfo.getTransactionID());
        ifaaRequest.setTransPayload(baseInfo.getTransactionPayload());
        ifaaRequest.setTransType(baseInfo.getTransactionType());
        ifaaRequest.setUserId(baseInfo.getUserID());
        ifaaRequest.setPackageId(DeviceUtil.getPackageId(baseInfo.getContext()));
        ifaaRequest.setPlatform("1");
        ifaaRequest.setDeviceId(baseInfo.getAuthenticator().getDeviceId());
        ifaaRequest.setAuthType(baseInfo.getAuthType().getValue());
        ifaaRequest.setIfaaVer(baseInfo.getIfaaVersion());
        ifaaRequest.setDeviceId(baseInfo.getAuthenticator().getDeviceId());
        // The client info string is Base64-encoded with NO_WRAP, so the JSON field carries no line
        // breaks.
        String ifaaMsg = com.zenletra.sdk.api.IfaaApi.getClientInfo(baseInfo.getContext(), null);
        byte[] encIfaaMsg = ifaaMsg.getBytes();
        String transInfo = Base64.encodeToString(encIfaaMsg, Base64.NO_WRAP);
        ifaaRequest.setIfaaMsg(transInfo);

        // The reset stops a second call on the same instance from reusing the sync decision or
        // exchanger of the first call.
        needDeviceSync = false;
        needUserSync = false;
        keyExchanger = null;

        // Compat mode stays on when no system manager exists or when the supported-types bitmask
        // lacks the auth type's bit; for example, supported 0b01 with auth type 0b10 gives 0b01 &
        // 0b10 = 0, so compat stays on.
        boolean isCompatAuthenticator = true;
        org.ifaa.android.manager.IFAAManager manager =
                com.zenletra.sdk.c.a.a.IfaaService.getManager(baseInfo.getContext());
        if (manager != null) {
            int type = manager.getSupportBIOTypes(baseInfo.getContext());
            if ((type & baseInfo.getAuthType().getValue()) != 0) {
                isCompatAuthenticator = false;
            }
        }
        MyLog.debug("查询状态 isCompatAuthenticator: " + isCompatAuthenticator);

        // 系统 IFAA 不支持该认证类型时
        if (isCompatAuthenticator) {
            // 检查用户密钥对
            if (StringHelper.isBlank(token)) {
                // A blank token means no user key can be looked up, so a user sync is requested
                // outright.
                needUserSync = true;
            } else {
                // The token's bytes act as the alias for the user key, the same alias used by
                // importKey in parseServerResponse.
                boolean isSyncUser = UserKeyStore.hasKey(token.getBytes());
                MyLog.debug("查询状态 isSyncUser: " + isSyncUser);
                if (!isSyncUser) {
                    needUserSync = true;
                }
            }

            // 检查设备密钥
            ContextHolder contextHolder = ContextHolder.getInstance();
            // The context is placed on the shared holder before the DeviceKeyManager queries that
            // follow.
            contextHolder.setContext(baseInfo.getContext());
            boolean isDeviceKeyExist = DeviceKeyManager.hasSignatureKey();
            boolean isHwKeyExist = DeviceKeyManager.hasHwKey();
            // A missing signature key or a missing hardware key is enough to request a device
            // sync.
            if (!isDeviceKeyExist || !isHwKeyExist) {
                needDeviceSync = true;
            }
            MyLog.debug("查询状态 isDeviceKeyExist: " + isDeviceKeyExist);
            MyLog.debug("查询状态 isHwKeyExist: " + isHwKeyExist);

            // 是否需要密钥同步
            if (needUserSync || needDeviceSync) {
                keyExchanger = new KeyExchanger();
                // The KeyExchange returned here is the client part sent to the server; the
                // exchanger itself stays on the instance for session-key derivation.
                KeyExchange keyExchange = keyExchanger.start();
                SyncRequest syncRequest = new SyncRequest();
                // Only device sync is flagged explicitly; a sync request is sent whenever either
                // flag is set.
                syncRequest.setSyncDevice(needDeviceSync);
                syncRequest.setKeyExchange(keyExchange);
                int ciphersList[];
                // On API 23 and above, two suites are offered with ECDSA first; older devices
                // offer RSA only.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // ECDSA 套件仅在 6.0 及以上设备加入
                    ciphersList = new int[]{EtasCipherSuite.ECDSA_AES256_SHA256.getValue(), EtasCipherSuite.RSA_AES256_SHA256.getValue()};
                } else {
                    ciphersList = new int[]{EtasCipherSuite.RSA_AES256_SHA256.getValue()};
                }
                syncRequest.setCipherSuites(ciphersList);
                Gson gson = GsonUtil.getAllJson();
                String syncRequestStr = gson.toJson(syncRequest);
                // Base64.DEFAULT inserts line breaks, unlike the NO_WRAP encoding used for the
                // client info.
                syncRequestStr = Base64.encodeToString(syncRequestStr.getBytes(), Base64.DEFAULT);
                ifaaRequest.setSyncRequest(syncRequestStr);
            }
        }

        // The JSON is built after the optional sync request is attached, so the request carries
        // it.
        String ifaaRequestJson = ifaaRequest.toJson();
        MyLog.debug("查询状态 ifaaRequestJson is : \n" + ifaaRequestJson);

        // 有本地 token 且无需同步时检查本地注册状态
        if ((token == null) || (needUserSync) || (needDeviceSync)) {
            ifaaResult = new IFAAResult(IFAACommon.IFAA_SUCCESS, ifaaRequestJson);
        } else {
            ifaaResult = checkLocalStatus(token);
        }
        return ifaaResult;
    }

    /**
     * Reads the flags and exchanger left by startStatusCheck on this instance; each validation
     * failure returns immediately with a server error.
     */
    public IFAAResult parseServerResponse(String serverMsg) {
        IFAAResult ifaaResult = null;
        MyLog.debug("parseResult serverMsg = " + serverMsg);
        MyLog.debug(" 服务器返回数据 ： " + serverMsg);
        //  返回值非法
        if (StringUtil.isBlank(serverMsg)) {
            MyLog.error("返回数据 serverMsg 为空");
            ifaaResult = new IFAAResult(IFAACommon.IFAA_SERVER_ERROR, "返回数据 serverMsg 为空");
            return ifaaResult;
        }

        // A null parse result is treated the same as a blank message.
        IFAAResponse ifaaResponse = IFAAResponse.fromJson(serverMsg);

        //  返回值非法
        if (StringUtil.isNull(ifaaResponse)) {
            MyLog.error("ifaaResponse == null ");
            ifaaResult = new IFAAResult(IFAACommon.IFAA_SERVER_ERROR, "ifaaResponse == null ");
            return ifaaResult;
        }

        //  返回状态错误
        MyLog.debug("ifaa.code = " + ifaaResponse.getCode());
        // Any code other than the success constant lands here; only "2036" gets special handling.
        if (!Common.IFAA_SERVER_SUCCESS.equals(ifaaResponse.getCode())) {

            //  返回错误状态：设备未注册
            if ("2036".equals(ifaaResponse.getCode())) {

                // needDeviceSync true means startStatusCheck also created keyExchanger, which the
                // steps below rely on.
                if (needDeviceSync) {
                    // 同步响应为空
                    if (StringHelper.isBlank(ifaaResponse.getSyncResponse())) {
                        MyLog.error("system error,syncResponse is null.");
                        ifaaResult = new IFAAResult(IFAACommon.IFAA_SERVER_ERROR, "system error,syncResponse is null.");
                        return ifaaResult;
                    }
                    // 将解码后的密文由json格式解析为类
                    String syncResponseJson = new String(Base64.decode(ifaaResponse.getSyncResponse(), Base64.DEFAULT));
                    SyncResponse syncResponse = GsonUtil.getAllJson().fromJson(syncResponseJson, SyncResponse.class);
                    // 有密文，但是内容错误
                    if (null == syncResponse ||
                            StringHelper.isBlank(syncResponse.getEncIfaaKey()) ||
                            StringHelper.isBlank(syncResponse.getEncHwkey())) {
                        MyLog.error("system error,synchronous response parameter is empty.");
                        ifaaResult = new IFAAResult(IFAACommon.IFAA_SERVER_ERROR, "system error,synchronous response parameter is empty.");
                        return ifaaResult;
                    }

                    // 校验服务器密钥交换参数
                    KeyExchange serverKeyExchange = syncResponse.getKeyExchange();
                    // The random and the IV must both be present before deriveSessionKey is tried.
                    if (null == serverKeyExchange) {
                        ifaaResult = new IFAAResult(IFAACommon.IFAA_SERVER_ERROR, "keyExchange is null");
                        return ifaaResult;
                    }
                    if (serverKeyExchange.getRandom() == null) {
                        ifaaResult = new IFAAResult(IFAACommon.IFAA_SERVER_ERROR, "server Random is null");
                        return ifaaResult;
                    }
                    if (serverKeyExchange.getMasterIv() == null) {
                        ifaaResult = new IFAAResult(IFAACommon.IFAA_SERVER_ERROR, "server iv is null");
                        return ifaaResult;
                    }

                    SessionKey sessionKey = null;
                    try {
                        // Any exception's message becomes the result message, which may be null.
                        sessionKey = keyExchanger.deriveSessionKey(serverKeyExchange);
                    } catch (Exception e) {
                        ifaaResult = new IFAAResult(IFAACommon.IFAA_SERVER_ERROR, e.getMessage());
                        return ifaaResult;
                    }
                    // 解密设备密钥并导入
                    byte[] deviceKey = keyExchanger.decrypt(sessionKey, Base64.decode(syncResponse.getEncIfaaKey(), Base64.DEFAULT));
                    if (null == deviceKey || deviceKey.length < 1) {
                        MyLog.error("system error,decrypt device key failed.");
                        ifaaResult = new IFAAResult(IFAACommon.IFAA_SERVER_ERROR, "system error,decrypt device key failed.");
                        return ifaaResult;
                    }
                    boolean refreshed = DeviceKeyManager.storeSignatureKey(deviceKey);
                    if (!refreshed) {
                        MyLog.error("system error,import device key failed.");
                        // Import failures use code "9", which keeps them apart from decrypt
                        // failures reported as server errors.
                        ifaaResult = new IFAAResult("9", "system error,import device key failed.");
                        return ifaaResult;
                    }
                    // 解密硬件密钥key并导入
                    byte[] hwKey = keyExchanger.decrypt(sessionKey, Base64.decode(syncResponse.getEncHwkey(), Base64.DEFAULT));
                    if (null == hwKey || hwKey.length < 1) {
                        MyLog.error("system error,decrypt hardware key failed.");
                        ifaaResult = new IFAAResult(IFAACommon.IFAA_SERVER_ERROR, "system error,decrypt hardware key failed.");
                        return ifaaResult;
                    }
                    refreshed = DeviceKeyManager.storeHwKey(hwKey);
                    if (!refreshed) {
                        MyLog.error("system error,import hardware key failed.");
                        ifaaResult = new IFAAResult("9", "system error,import hardware key failed.");
                        return ifaaResult;
                    }
                }

                // 清除本地保存的 token
                ifaaResult = new IFAAResult(IFAACommon.IFAA_STATUS_NOT_REGISTERED, "您的设备尚未注册");
                sharedPrefs.saveIfaaToken(null);
            }

            //  返回错误状态：其他错误
            else {
                // Other error codes also map to not-registered, carry the server's message, and
                // leave the saved token untouched.
                String msg = ifaaResponse.getMsg();
                MyLog.error("错误，错误信息为 ： " + msg);
                ifaaResult = new IFAAResult(IFAACommon.IFAA_STATUS_NOT_REGISTERED, msg);
            }
        }

        //  返回成功状态
        else {

            // 获取token，若token为空，则返回ERROR
            String token = ifaaResponse.getToken();
            // A success reply without a token is rejected before any key is imported.
            if (StringUtil.isBlank(token)) {
                MyLog.error("token 字段为空，参数异常");
                ifaaResult = new IFAAResult(IFAACommon.IFAA_SERVER_ERROR, "token 字段为空，参数异常");
                return ifaaResult;
            }

            // 同步返回设备密钥和用户密钥
            if (needUserSync | needDeviceSync) {
                // 同步响应为空
                if (StringHelper.isBlank(ifaaResponse.getSyncResponse())) {
                    MyLog.error("system error,syncResponse is null.");
                    ifaaResult = new IFAAResult(IFAACommon.IFAA_SERVER_ERROR, "system error,syncResponse is null.");
                    return ifaaResult;
                }
                // 将解码后的密文由json格式解析为类
                String syncResponseJson = new String(Base64.decode(ifaaResponse.getSyncResponse(), Base64.DEFAULT));
                SyncResponse syncResponse = GsonUtil.getAllJson().fromJson(syncResponseJson, SyncResponse.class);
                // 有密文，但是内容错误
                if (null == syncResponse ||
                        StringHelper.isBlank(syncResponse.getEncIfaaKey()) ||
                        StringHelper.isBlank(syncResponse.getEncAuthInfo())) {
                    MyLog.error("system error,synchronous response parameter is empty.");
                    ifaaResult = new IFAAResult(IFAACommon.IFAA_SERVER_ERROR, "system error,synchronous response parameter is empty.");
                    return ifaaResult;
                }

                // 校验服务器密钥交换参数
                KeyExchange serverKeyExchange = syncResponse.getKeyExchange();
                if (null == serverKeyExchange) {
                    ifaaResult = new IFAAResult(IFAACommon.IFAA_SERVER_ERROR, "keyExchange is null");
                    return ifaaResult;
                }
                if (serverKeyExchange.getRandom() == null) {
                    ifaaResult = new IFAAResult(IFAACommon.IFAA_SERVER_ERROR, "server Random is null");
                    return ifaaResult;
                }
                if (serverKeyExchange.getMasterIv() == null) {
                    ifaaResult = new IFAAResult(IFAACommon.IFAA_SERVER_ERROR, "server iv is null");
                    return ifaaResult;
                }

                SessionKey sessionKey = null;
                try {
                    sessionKey = keyExchanger.deriveSessionKey(serverKeyExchange);
                } catch (Exception e) {
                    ifaaResult = new IFAAResult(IFAACommon.IFAA_SERVER_ERROR, e.getMessage());
                    return ifaaResult;
                }
                // 解密用户密钥
                byte[] userKey = keyExchanger.decrypt(sessionKey, Base64.decode(syncResponse.getEncIfaaKey(), Base64.DEFAULT));
                if (null == userKey || userKey.length < 1) {
                    MyLog.error("system error,decrypt user key failed.");
                    ifaaResult = new IFAAResult(IFAACommon.IFAA_SERVER_ERROR, "system error,decrypt user key failed.");
                    return ifaaResult;
                }
                // authInfo is decrypted and must be non-empty for every auth type, though it is
                // stored only for PIN and gesture.
                byte[] authInfoBuf = keyExchanger.decrypt(sessionKey, Base64.decode(syncResponse.getEncAuthInfo(), Base64.DEFAULT));
                if (null == authInfoBuf || authInfoBuf.length < 1) {
                    MyLog.error("system error,decrypt authInfo failed.");
                    ifaaResult = new IFAAResult(IFAACommon.IFAA_SERVER_ERROR, "system error,decrypt authInfo failed.");
                    return ifaaResult;
                }
                // Imports run in this order: hardware key, signature key, user key, then authInfo;
                // a failure returns at once without undoing earlier imports.
                if (needDeviceSync) {
                    // 解密硬件密钥并导入
                    if (StringHelper.isBlank(syncResponse.getEncHwkey())) {
                        MyLog.error("system error,synchronous hwKey is empty.");
                        ifaaResult = new IFAAResult(IFAACommon.IFAA_SERVER_ERROR, "system error,synchronous hwKey is empty.");
                        return ifaaResult;
                    }
                    byte[] hwKey = keyExchanger.decrypt(sessionKey, Base64.decode(syncResponse.getEncHwkey(), Base64.DEFAULT));
                    if (null == hwKey || hwKey.length < 1) {
                        MyLog.error("system error,decrypt hardware key failed.");
                        ifaaResult = new IFAAResult(IFAACommon.IFAA_SERVER_ERROR, "system error,decrypt hardware key failed.");
                        return ifaaResult;
                    }
                    boolean refreshed = (DeviceKeyManager.storeHwKey(hwKey));
                    if (!refreshed) {
                        MyLog.error("system error,import hardware key failed.");
                        ifaaResult = new IFAAResult("9", "system error,import hardware key failed.");
                        return ifaaResult;
                    }
                }
                // 加载设备密钥对
                if (!DeviceKeyManager.storeSignatureKey(userKey)) {
                    MyLog.error("system error,import device key failed.");
                    ifaaResult = new IFAAResult("9", "system error,import device key failed.");
                    return ifaaResult;
                }
                // 加载用户密钥对
                if (!UserKeyStore.importKey(token.getBytes(), userKey)) {
                    MyLog.error("system error,import user key failed.");
                    ifaaResult = new IFAAResult("9", "system error,import user key failed.");
                    return ifaaResult;
                }
                // 使用 PIN/GESTURE 时导入 authInfo
                if (baseInfo.getAuthType().getValue() == IFAAAuthTypeEnum.AUTHTYPE_PIN.getValue()
                        || baseInfo.getAuthType().getValue() == IFAAAuthTypeEnum.AUTHTYPE_GESTURE.getValue()) {
                    // The store is keyed by context, auth type, transaction type and user ID, so
                    // authInfo is kept per user and transaction type.
                    PinStore pinManager = new PinStore(baseInfo.getContext(),
                            baseInfo.getAuthType().getValue(),
                            baseInfo.getTransactionType(),
                            baseInfo.getUserID());


                    if (!pinManager.storeAuthInfo(authInfoBuf)) {
                        MyLog.error("system error,import authInfo failed.");
                        ifaaResult = new IFAAResult("9", "system error,import authInfo failed.");
                        return ifaaResult;
                    }
                }
            }
            // The final answer comes from the local authenticator; the token is saved only if that
            // status is 2.
            ifaaResult = checkLocalStatus(token);

            MyLog.debug("账号服务器已经注册，注册的 TOKEN 为 ： " + token);
        }
        return ifaaResult;
    }

    /**
     * Status -1 and 1 map to deleted, 0 to not registered, and 2 to registered with the token as
     * the message; any other value is a client error.
     */
    public IFAAResult checkLocalStatus(String token) {
        IFAAResult ifaaResult = null;
        MyLog.debug("开始检查本地注册状态：token = " + token);
        int status = baseInfo.getAuthenticator().checkStatus(token);
        MyLog.debug("本地注册状态： status = " + status);
        switch (status) {
            case -1:
            case 1:
                MyLog.info("本地指纹已经注册，但是注册的指纹模组数据已经被删除");
                ifaaResult = new IFAAResult(IFAACommon.IFAA_STATUS_DELETED, "本地指纹已经注册，但是注册的指纹模组数据已经被删除");
                break;


            case 0:
                MyLog.info("本地指纹尚未注册");
                ifaaResult = new IFAAResult(IFAACommon.IFAA_STATUS_NOT_REGISTERED, "本地指纹尚未注册");
                break;


            case 2:
                // Saving here means a token confirmed by the authenticator, including a new one
                // from the server, persists for the next startStatusCheck.
                sharedPrefs.saveIfaaToken(token);
                MyLog.info("账号本地已经注册，注册的 TOKEN 为 ： " + token);
                ifaaResult = new IFAAResult(IFAACommon.IFAA_STATUS_REGISTERED, token);
                break;

            default:
                ifaaResult = new IFAAResult(IFAACommon.IFAA_CLIENT_ERROR, "错误 ： 本地注册状态异常");
                break;
        }
        // The saved token is kept for statuses 2, 1 and -1 and cleared otherwise; for example,
        // status 0 or an unexpected 5 clears it, while 1 keeps it even though the result says
        // deleted.
        if ((status != 2) &&
                (status != 1) &&
                (status != -1)) {
            MyLog.info("清除本地保存的 token 信息, token = " + token);
            sharedPrefs.saveIfaaToken(null);
        }
        return ifaaResult;
    }

}
