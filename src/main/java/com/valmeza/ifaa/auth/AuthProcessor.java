/*
 * Runs one IFAA authentication round in two steps. checkSupport checks support, enrollment, camera
 * permission for face, the stored registration token and the device id, then returns the first
 * request JSON for the app's server. handleServerResponse checks and Base64-decodes the server
 * reply and passes it to the authenticator; onStatus and onResult then notify the app's
 * IFAACallback and, with the default UI, refresh the fingerprint or face activity. On success
 * onResult builds a second request JSON from the authenticator's data. verifyPassword is a
 * separate path for PIN or gesture entry drawn by the app.
 */
package com.valmeza.ifaa.auth;

import android.Manifest;
import android.os.Build;
import android.util.Base64;

import com.valmeza.core.device.DeviceUtil;
import com.valmeza.core.permission.PermissionUtil;
import com.valmeza.core.utils.MyLog;
import com.valmeza.core.utils.StringUtil;
import com.valmeza.ifaa.AuthStatusCode;
import com.valmeza.ifaa.IFAAAuthTypeEnum;
import com.valmeza.ifaa.IFAABaseInfo;
import com.valmeza.ifaa.IFAACommon;
import com.valmeza.ifaa.activity.FaceAuthActivity;
import com.valmeza.ifaa.activity.FingerPrintAuthActivity;
import com.valmeza.ifaa.bean.IFAARequest;
import com.valmeza.ifaa.bean.IFAAResponse;
import com.valmeza.ifaa.bean.IFAAResult;
import com.valmeza.ifaa.biz.IFAACallback;
import com.valmeza.ifaa.constants.Common;
import com.valmeza.ifaa.utils.IfaaSharedPreferences;
import com.zenletra.sdk.b.a.OperationResult;
import com.zenletra.sdk.b.OperationCallback;
import com.zenletra.sdk.auth.PinStore;
import com.zenletra.sdk.d.StringHelper;

/**
 * Receives authenticator progress through onStatus and the final result through onResult. Holds
 * per-session state: the token, the saved server response and the failure count. Use one instance
 * for checkSupport and the later response handling, since the token read in checkSupport is reused
 * there.
 */
public class AuthProcessor implements OperationCallback {


    // 基础信息模块
    private IFAABaseInfo baseInfo = null;
    /**
     * Built from baseInfo in the constructor; checkSupport reads the registration token through
     * it.
     */
    private IfaaSharedPreferences sharedPreferences = null;
    /**
     * Assigned only in handleServerResponse; onStatus and onResult call it without a null check,
     * so the authenticator must be started through handleServerResponse first.
     */
    private IFAACallback callback = null;
    private String token = null;
    /**
     * Raw data from a successful authenticator result, kept before it is Base64 encoded into the
     * request.
     */
    private String responseData;

    // 存储服务器返回的认证信息
    private String serverMessage;

    /**
     * Counts no-match statuses since the last handleServerResponse call; resendServerMessage does
     * not reset it.
     */
    private int failCount = 0;


    /**
     * A null info is only logged, leaving baseInfo and sharedPreferences null for every later
     * method.
     */
    public AuthProcessor(IFAABaseInfo ifaaBaseInfo) {

        // 检查 ifaaBaseInfo 参数
        if (StringUtil.isNull(ifaaBaseInfo)) {
            MyLog.error("传入参数错误, ifaaBaseInfo == null");
            return;
        } else {

            this.baseInfo = ifaaBaseInfo;
            // For the PIN type the caller's UI choice is overridden, so the built-in page is
            // always used.
            if (IFAAAuthTypeEnum.AUTHTYPE_PIN == this.baseInfo
                    .getAuthType()) {
                // true: 使用默认 PIN码 输入页面
                // false：则为 App 自己实现 PIN码 输入页面
                this.baseInfo.setUsingDefaultAuthUI(true);
            }

            sharedPreferences = new IfaaSharedPreferences(baseInfo);

        }
    }

    /**
     * 判断是否支持认证
     *
     * @return
     */
    public IFAAResult checkSupport()  {
        // Checks run in a fixed order and stop at the first failure, each with its own status
        // code; only when all pass does the result carry the request JSON instead of an error
        // text.
        MyLog.debug("开始检查是否支持IFAA");
        IFAAResult ifaaResult;

        // 当前系统不支持IFAA
        if (!baseInfo.getAuthenticator().isSupported()) {
            MyLog.error("当前系统不支持IFAA");
            ifaaResult = new IFAAResult(
                    IFAACommon.IFAA_STATUS_NOT_SUPPORT,
                    "当前系统不支持IFAA");
            return ifaaResult;
        } else
            MyLog.debug("开始检查当前系统是否有录入指纹/人脸");
        // 当前系统没有录入指纹/人脸
        if (!baseInfo.getAuthenticator().isEnrolled()) {
            MyLog.error("此设备没有录入指纹/人脸，请录入指纹/人脸后继续，可引导用户跳转到指纹/人脸录入界面");
            ifaaResult = new IFAAResult(
                    IFAACommon.IFAA_STATUS_NOT_ENROLLED,
                    "此设备没有录入指纹/人脸，请录入指纹/人脸后继续，可引导用户跳转到指纹/人脸录入界面");
            return ifaaResult;
        }

        // 判断运行应用是否有相机权限
        if (IFAAAuthTypeEnum.AUTHTYPE_FACE == baseInfo.getAuthType()) {
            MyLog.debug( "当前认证类型为人脸，检查该应用是否有相机权限");
            // Camera permission is checked only for the face type, against the application
            // context.
            if (!PermissionUtil.checkPermission(baseInfo.getContext().getApplicationContext(),
                    Manifest.permission.CAMERA)) {
                return new IFAAResult(IFAACommon.IFAA_PERMISSION_DENIED ,"尚未获得 android.permission.CAMERA 权限");
            }
        }

        // 检查是否注册
        token = sharedPreferences.getIfaaToken();
        // The token is kept in a field because the success request built in onResult sends it again.
        if (StringUtil.isBlank(token)) {
            MyLog.error("本地为未注册状态");
            ifaaResult = new IFAAResult(
                    IFAACommon.IFAA_STATUS_NOT_REGISTERED, "本地为未注册状态");
            return ifaaResult;
        }

        // 组包
        // 获取本地设备唯一标识符
        String deviceId = baseInfo.getAuthenticator()
                .getDeviceId();
        // A blank device id is reported as a TEE error, since the request cannot be built without
        // it.
        if (StringUtil.isBlank(deviceId)) {
            MyLog.error("TEE 错误:deviceId == null");
            ifaaResult = new IFAAResult(
                    IFAACommon.IFAA_STATUS_RESULT_TEE_ERROR,
                    "TEE 错误:deviceId == null");
            return ifaaResult;
        }

        IFAARequest request = new IFAARequest();
        request.setVer(baseInfo.getRequestVersion());
        request.setTransId(baseInfo.getTransactionID());
        request.setTransPayload(baseInfo.getTransactionPayload());
        request.setTransType(baseInfo.getTransactionType());
        request.setUserId(baseInfo.getUserID());
        request.setPackageId(DeviceUtil.getPackageId(baseInfo.getContext()));
        request.setPlatform("1");
        request.setDeviceId(baseInfo.getAuthenticator().getDeviceId());
        request.setAuthType(baseInfo.getAuthType().getValue());
        request.setToken(token);
        request.setIfaaVer(baseInfo.getIfaaVersion());

        // The SDK's client info is Base64 encoded without line breaks, so the ifaaMsg field holds
        // one unbroken line inside the JSON.
        String authParam = com.zenletra.sdk.api.IfaaApi.getClientInfo(baseInfo.getContext(), null);

        byte[] authParamBytes = authParam.getBytes();
        authParam = Base64.encodeToString(authParamBytes, Base64.NO_WRAP);
        request.setIfaaMsg(authParam);

        String requestJson = request.toJson();
        MyLog.debug("认证请求 ifaaRequestJson is : \n"
                + requestJson);

        // On success the result's message is the request JSON that the app sends to its server.
        ifaaResult = new IFAAResult(
                IFAACommon.IFAA_SUCCESS, requestJson);
        return ifaaResult;
    }

    /**
     * 处理服务器返回的认证数据
     *
     * @param ifaaResponse
     * @param ifaaCallback
     */
    public void handleServerResponse(String ifaaResponse, IFAACallback ifaaCallback) {
        // Stored first, because every early exit below and the authenticator's later calls to
        // onStatus and onResult report through it.
        this.callback = ifaaCallback;
        IFAAResult ifaaResult = null;
        MyLog.debug(" 服务器返回数据 ： " + ifaaResponse);
        if (StringUtil.isBlank(ifaaResponse)) {
            MyLog.error("返回数据 serverMsg 为空");
            ifaaResult = new IFAAResult(
                    IFAACommon.IFAA_SERVER_ERROR,
                    "返回数据 serverMsg 为空");
            callback.onResult(ifaaResult);
            return;
        }

        // 从服务器获取的数据转换为IFAAResponse格式
        IFAAResponse response = IFAAResponse.fromJson(ifaaResponse);
        if (StringUtil.isNull(response)) {
            MyLog.error("ifaaResponse == null ");
            ifaaResult = new IFAAResult(
                    IFAACommon.IFAA_SERVER_ERROR,
                    "ifaaResponse == null ");
            callback.onResult(ifaaResult);
            return;
        }

        MyLog.debug( "ifaa.code = " + response.getCode());
        // Any code other than the success constant is reported as a server error whose text is the
        // server's own msg.
        if (!Common.IFAA_SERVER_SUCCESS.equals(response.getCode())) {
            String errMsg = response.getMsg();
            MyLog.error("服务器错误 ： " + errMsg);
            ifaaResult = new IFAAResult(
                    IFAACommon.IFAA_SERVER_ERROR, errMsg);
            callback.onResult(ifaaResult);
            return;
        }

        // When the code is a success, msg holds the Base64 text of the message meant for the
        // authenticator.
        String ifaaMessageBase64 = response.getMsg();
        MyLog.debug("ifaaMessageBase64 = " + ifaaMessageBase64);
        if (null == ifaaMessageBase64) {
            MyLog.error("ifaaMessageBase64 == null ");
            ifaaResult = new IFAAResult(
                    IFAACommon.IFAA_SERVER_ERROR,
                    "ifaaMessageBase64 == null ");
            callback.onResult(ifaaResult);
            return;
        }

        // Base64 解码
        String ifaaMessageStr = new String(
                Base64.decode(ifaaMessageBase64, Base64.NO_WRAP));
        MyLog.debug( "ifaaMessage : " + ifaaMessageStr);
        // A reply that decodes to an empty string is rejected here, before anything reaches the
        // authenticator.
        if ("".equals(ifaaMessageStr)) {
            MyLog.error("ifaaMessage == null ");
            ifaaResult = new IFAAResult(
                    IFAACommon.IFAA_SERVER_ERROR,
                    "ifaaMessage == null ");
            callback.onResult(ifaaResult);
            return;
        }

        // Keeps the decoded message. resendServerMessage passes this stored value on.
        serverMessage = ifaaMessageStr; // 保存以便重新发送
        // 构造认证消息
        com.zenletra.sdk.b.a.OperationRequest authMessage = new com.zenletra.sdk.b.a.OperationRequest(3,
                2);

        // resendServerMessage fills the same three fields, so a change here has to be made there
        // as well.
        authMessage.setMessage(ifaaMessageStr);
        authMessage.setUserId(baseInfo.getUserID());
        authMessage.setTransType(baseInfo.getTransactionType());

        // This object is passed as the callback, so the authenticator reports back through
        // onStatus and onResult.
        baseInfo.getAuthenticator().execute(authMessage, this);
        // The count restarts at 0 for each new server message, while a resend keeps counting.
        failCount =0; // 重置错误次数
    }
    @Override
    public void onStatus(int status){
        // Codes 1, 2, 103, 100 and 113 become status values; any other code is logged and neither
        // the app callback nor the UI hears about it.
        MyLog.debug( "认证 status : " + status);
        AuthStatusCode code = null;
        if(status == 1){
            code = AuthStatusCode.STATUS_WAITING_FOR_INPUT;
        }else if(status == 2){
            code = AuthStatusCode.STATUS_INPUTTING;
        }else if(status == 103){
            code = AuthStatusCode.STATUS_NO_MATCH;
            // Only the no-match status adds to failCount.
            failCount++;
        }else if(status == 100){
            code = AuthStatusCode.RESULT_SUCCESS;
        }else if(status == 113){
            code = AuthStatusCode.RESULT_TIMEOUT;
        }else{
            MyLog.error("未知状态码 ： " + status);
            return;
        }
        // 回调通知
        callback.onStatus(code);

        // 更新UI
        if (baseInfo.getUsingDefaultAuthUI()) {
            if (IFAAAuthTypeEnum.AUTHTYPE_FINGERPRINT == baseInfo.getAuthType()) {
                FingerPrintAuthActivity.start(baseInfo, code,false);
            } else {
                FaceAuthActivity.start(false,null,this,baseInfo, code,callback);
            }
        }
    }

    /**
     * 认证结果返回
     */
    @Override
    public void onResult(OperationResult authResult) {
        // The first chain picks the status, message and error code for the result code and sends
        // the intermediate status; the block further down then splits success (code 100) from
        // failure. For code 100 the chain ends in its last branch, but those values are not used
        // on success.
        MyLog.debug( "认证 AUTH Result : " + authResult.getCode());
        IFAAResult ifaaResult = null;
        AuthStatusCode code = null;
        String errorMessage = null;
        String errorCode = null;
        if (authResult.getCode() == 103) {
            code = AuthStatusCode.RESULT_FAIL;
            errorMessage = "系统验证失败";
            errorCode = IFAACommon.IFAA_STATUS_RESULT_AUTH_FAIL;
            // 回调通知
            callback.onStatus(code);

            // 更新UI
            if (baseInfo.getUsingDefaultAuthUI()) {
                if (baseInfo.getAuthType() == IFAAAuthTypeEnum.AUTHTYPE_FINGERPRINT) {
                    FingerPrintAuthActivity.start(baseInfo, code,false);
                } else {
                    FaceAuthActivity.start(false,null,this,baseInfo, code,callback);
                }
            }

        } else if (authResult.getCode() == 102) {
            // A cancel becomes a fallback only for the fingerprint type with the default UI, and
            // only when that activity recorded that the user chose the fallback.
            code = AuthStatusCode.RESULT_CANCELED;
            errorMessage = "本地认证操作已被取消";
            errorCode = IFAACommon.IFAA_STATUS_RESULT_CANCELED;
            // 回调通知
            if(baseInfo.getUsingDefaultAuthUI() && IFAAAuthTypeEnum.AUTHTYPE_FINGERPRINT == baseInfo.getAuthType()
                    && FingerPrintAuthActivity.getFallbackSelected()){
                // 更新UI
                code = AuthStatusCode.RESULT_FALLBACK;
                errorMessage = "本地认证操作已被取消并跳转到其他操作";
                errorCode = IFAACommon.IFAA_STATUS_RESULT_FALLBACK;
                // The flag is cleared so that a later cancel in the same process is reported as a
                // plain cancel.
                FingerPrintAuthActivity.setFallbackSelected(false);
            }
            callback.onStatus(code);

        } else if (authResult.getCode() == 129) {
            // The block message is filled only inside the default-UI branch, so without the
            // default UI the failure result carries a null message.
            code = AuthStatusCode.RESULT_SYSTEMBLOCK;
            errorCode = IFAACommon.IFAA_STATUS_RESULT_SYSTEM_BLOCK;
            // 回调通知
            callback.onStatus(code);
            // 被禁用时更新UI
            if (baseInfo.getUsingDefaultAuthUI()) {
                if (IFAAAuthTypeEnum.AUTHTYPE_FINGERPRINT == baseInfo.getAuthType()) {
                    FingerPrintAuthActivity.start(baseInfo, code,false);
                    errorMessage = "连续多次校验失败，指纹校验被暂时锁定";
                }
                else{
                    errorMessage = "连续多次校验失败，人脸校验被暂时锁定";
                    FaceAuthActivity.start(false,null,this,baseInfo, code,callback);
                }
            }
        } else if (authResult.getCode() == 113) {
            code = AuthStatusCode.RESULT_TIMEOUT;
            errorMessage = "认证超时";
            errorCode = IFAACommon.IFAA_STATUS_RESULT_TIMEOUT;
            // 回调通知
            callback.onStatus(code);
            // 更新UI
            if (baseInfo.getUsingDefaultAuthUI()) {
                // On timeout only the fingerprint activity is refreshed; other types get the
                // status callback alone.
                if (IFAAAuthTypeEnum.AUTHTYPE_FINGERPRINT == baseInfo.getAuthType()) {
                    FingerPrintAuthActivity.start(baseInfo, code,false);
                }
            }

        } else if (authResult.getCode() == 405) {
            MyLog.error("错误 ： RESULT_TEE_INVOKE_RETURN_NULL");
            errorMessage = "TEE调用返回空";
            errorCode = IFAACommon.IFAA_STATUS_RESULT_TEE_ERROR;

        } else if (authResult.getMessage() != null && authResult.getMessage().contains("NOT_SUPPORT_ERROR_TYPE") && "Xiaomi".equalsIgnoreCase(Build.BRAND)) {
            // Matched on the result's message text together with the device brand, compared
            // without regard to case.
            errorMessage = "错误 : 手机系统问题, 请升级系统版本";
            errorCode = IFAACommon.IFAA_STATUS_RESULT_SYSTEM_ERROR;

        } else {
            errorMessage = "错误 : TEE 认证失败. 错误信息为 " + authResult.getMessage();
            errorCode = IFAACommon.IFAA_STATUS_RESULT_TEE_ERROR;
        }


        // The success request repeats the fields of checkSupport's request, with the token read by
        // this instance's checkSupport; on an instance where checkSupport never ran the token is
        // null.
        if (authResult.getCode() == 100) {
            // 认证成功
            IFAARequest request = new IFAARequest();
            request.setVer(baseInfo.getRequestVersion());
            request.setTransId(baseInfo.getTransactionID());
            request.setTransPayload(baseInfo.getTransactionPayload());
            request.setTransType(baseInfo.getTransactionType());
            request.setUserId(baseInfo.getUserID());
            request.setPackageId(DeviceUtil.getPackageId(baseInfo.getContext()));
            request.setPlatform("1");
            request.setDeviceId(baseInfo.getAuthenticator().getDeviceId());
            request.setAuthType(baseInfo.getAuthType().getValue());
            request.setToken(token);
            request.setIfaaVer(baseInfo.getIfaaVersion());

            responseData = authResult.getData();
            MyLog.debug( "responseData = " + responseData);

            byte[] responseByte = responseData.getBytes();
            // The authenticator's data is Base64 encoded without line breaks and sent as ifaaMsg,
            // like the client info in the first request.
            request.setIfaaMsg(Base64.encodeToString(responseByte, Base64.NO_WRAP));

            String requestJson = request.toJson();
            MyLog.debug(  "认证响应 ifaaRequestJson is : \n" + requestJson);
            // The completed status is sent before the result is built, so the app sees
            // RESULT_COMPLETED before onResult; the failure path does the same.
            sendAuthStatusCodeComplete();

            ifaaResult = new IFAAResult(
                    IFAACommon.IFAA_SUCCESS, requestJson);

        } else {
            // 认证失败
            MyLog.error(errorMessage);
            sendAuthStatusCodeComplete();
            // Failure results are built only for fingerprint, PIN and gesture; for other types
            // ifaaResult stays null and the app's onResult is not called.
            if (IFAAAuthTypeEnum.AUTHTYPE_FINGERPRINT == baseInfo.getAuthType()) {
                if(authResult.getCode() == 407){
                    // For code 407 on fingerprint the result carries the token in place of an
                    // error message.
                    ifaaResult = new IFAAResult(IFAACommon.IFAA_CLIENT_ERROR_MULTI_FP_NOT_SUPPORT, token);
                } else {
                    ifaaResult = new IFAAResult(errorCode, errorMessage);
                }
            }
            else if(baseInfo.getAuthType() == IFAAAuthTypeEnum.AUTHTYPE_PIN || baseInfo.getAuthType() == IFAAAuthTypeEnum.AUTHTYPE_GESTURE) {
                ifaaResult = new IFAAResult(errorCode, errorMessage);
            }
        }
        if (ifaaResult != null)
            callback.onResult(ifaaResult);
    }


    /**
     * Sends RESULT_COMPLETED and refreshes the same activities as onStatus; the null check lets it
     * run even when handleServerResponse has not set a callback.
     */
    public void sendAuthStatusCodeComplete() {
        MyLog.debug("sendAuthStatusCodeComplete");
        AuthStatusCode code = AuthStatusCode.RESULT_COMPLETED;
        if (callback != null) {
            callback.onStatus(code);
        }
        // Update UI
        if (baseInfo.getUsingDefaultAuthUI()) {
            if (IFAAAuthTypeEnum.AUTHTYPE_FINGERPRINT == baseInfo.getAuthType()) {
                FingerPrintAuthActivity.start(baseInfo, code,false);
            } else {
                FaceAuthActivity.start(false,null,this,baseInfo, code,callback);
            }
        }
    }

    /**
     * 重新传递服务器传来的认证消息
     */
    public void resendServerMessage() {
        // Sends the message as handleServerResponse did, but does not reset failCount.
        com.zenletra.sdk.b.a.OperationRequest authMessage = new com.zenletra.sdk.b.a.OperationRequest(3,
                2);
        // serverMessage stays null until handleServerResponse has decoded a message on this
        // instance.
        authMessage.setMessage(serverMessage);
        authMessage.setUserId(baseInfo.getUserID());
        authMessage.setTransType(baseInfo.getTransactionType());
        baseInfo.getAuthenticator().execute(authMessage,this);
    }

    /**
     * 自定义 PIN码/手势 验证
     *
     * @param pinOrGesturePassword pinOrGesturePassword
     * @return boolean: 验证是否正确， true:正确，false：错误
     */
    public boolean verifyPassword(byte[] pinOrGesturePassword) {
        // Returns false before touching PinStore if the context, the type, the transaction type or
        // the user id is missing, or the password is null or empty.
        if (null == baseInfo.getContext() || null == baseInfo.getAuthType()
                || StringHelper.isBlank(baseInfo.getTransactionType())
                || StringHelper.isBlank(baseInfo.getUserID())
                || null == pinOrGesturePassword
                || pinOrGesturePassword.length < 1) {
            MyLog.error( "Failed to verify password, missing parameters.");
            return false;
        }

        // PinStore is keyed by context, type value, transaction type and user id; a null or empty
        // answer means the password did not verify.
        byte[] clientAuthInfo = new PinStore(baseInfo.getContext(),
                baseInfo.getAuthType().getValue(),
                baseInfo.getTransactionType(),
                baseInfo.getUserID()).verifyPassword(pinOrGesturePassword);

        if (null == clientAuthInfo || clientAuthInfo.length < 1) {
            MyLog.error("Failed to verify password.");
            return false;
        }

        // On success the type value and the client auth info are stored on the shared DeviceConfig
        // instance returned by getInstance, replacing whatever it held before.
        com.zenletra.sdk.auth.DeviceConfig deviceConfig = com.zenletra.sdk.auth.DeviceConfig.getInstance();
        deviceConfig.setStatus(baseInfo.getAuthType().getValue());
        deviceConfig.setAuthInfo(clientAuthInfo);

        return true;
    }
}
