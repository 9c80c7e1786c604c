/*
 * Runs the client side of IFAA registration through calls on one shared instance.
 * buildRegisterRequest checks support, camera permission for face, enrolment and a device ID, then
 * returns a register request as JSON. processRegisterResponse decodes the server's Base64 message,
 * keeps it for resumeAuth and hands it to the authenticator with this object as the listener. The
 * listener methods map the authenticator's codes to AuthStatusCode values and IFAAResult objects,
 * and can also drive the built-in fingerprint or face screens; a success result carries a second
 * request JSON built from the authenticator's data. processTokenResponse then handles the server's
 * final reply, storing the token and running any unregister message, while setPassword stores a
 * PIN through PinStore on its own.
 */
package com.valmeza.ifaa.auth;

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
import com.zenletra.sdk.d.TextUtil;
import com.zenletra.sdk.d.StringHelper;

/**
 * Drives IFAA registration. It builds the register request, passes the server's message to the
 * authenticator with itself as the listener, and turns the onStatus and onResult calls it receives into
 * IFAACallback status and result calls.
 */
public class IfaaAuthFlow implements OperationCallback {

    /**
     * Null only when the constructor was given null; the other methods dereference it without a
     * check.
     */
    private IFAABaseInfo baseInfo = null;
    /**
     * Set only by processRegisterResponse. onStatus and onResult use it without a null check, so
     * they rely on that call having come first; notifyAuthComplete checks it for null.
     */
    private IFAACallback callback = null;
    /**
     * Holds the decoded server message from the last processRegisterResponse call that reached the
     * authenticator, so resumeAuth can send it again.
     */
    private String pendingMessage;

    /**
     * baseInfo must be non-null. On null the constructor only logs, leaving baseInfo
     * unset for every later call.
     */
    public IfaaAuthFlow(IFAABaseInfo baseInfo){
        if(StringUtil.isNull(baseInfo)){
            MyLog.error("传入参数错误, ifaaBaseInfo == null");
            return;
        }
        this.baseInfo = baseInfo;
        // PIN always switches on the default auth UI, whatever the caller set, so the status and
        // result handlers below will start the built-in screens for it.
        if(IFAAAuthTypeEnum.AUTHTYPE_PIN == baseInfo.getAuthType()){
            this.baseInfo.setUsingDefaultAuthUI(true);
        }
    }

    /**
     * Runs four checks in order and stops at the first failure: authenticator support, camera
     * permission (face only), enrolment, then a non-blank device ID. Every branch assigns
     * ifaaResult, so the return is never null. On success its message is the request JSON itself
     * rather than text.
     */
    public IFAAResult buildRegisterRequest(){
        MyLog.debug("开始检查是否支持IFAA");
        IFAAResult ifaaResult = null;
        // 检查是否支持 IFAA
        if (!baseInfo.getAuthenticator().isSupported()) {
            MyLog.error("当前系统不支持IFAA");
            ifaaResult = new IFAAResult(IFAACommon.IFAA_STATUS_NOT_SUPPORT, "当前系统不支持IFAA");
        } else if (IFAAAuthTypeEnum.AUTHTYPE_FACE == baseInfo.getAuthType() && !PermissionUtil.checkPermission(baseInfo.getContext().getApplicationContext(), "android.permission.CAMERA")) {
            ifaaResult = new IFAAResult(IFAACommon.IFAA_PERMISSION_DENIED, "尚未获得 android.permission.CAMERA 权限");
        } else {
            MyLog.debug("开始检查当前系统是否有录入指纹/人脸");
            // 检查是否有录入指纹/人脸
            if (!baseInfo.getAuthenticator().isEnrolled()) {
                MyLog.error("此设备没有录入指纹/人脸，请录入指纹/人脸后继续，可引导用户跳转到指纹/人脸录入界面");
                ifaaResult = new IFAAResult(IFAACommon.IFAA_STATUS_NOT_ENROLLED, "此设备没有录入指纹/人脸，请录入指纹/人脸后继续，可引导用户跳转到指纹/人脸录入界面");
            }else{
                // A blank ID ends the flow with a TEE error. The request built below reads the
                // device ID from the authenticator again rather than reusing this value.
                String teeDeviceID = baseInfo.getAuthenticator().getDeviceId();

                if(StringUtil.isBlank(teeDeviceID)){
                    MyLog.error("TEE 错误:deviceId == null");
                    ifaaResult = new IFAAResult(IFAACommon.IFAA_STATUS_RESULT_TEE_ERROR, "TEE 错误:deviceId == null");
                }else {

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
                    // Client info is fetched with a null second argument, turned into bytes in the
                    // platform default charset and Base64-encoded without line breaks to become
                    // ifaaMsg.
                    String authData = com.zenletra.sdk.api.IfaaApi.getClientInfo(baseInfo.getContext(), null);
                    MyLog.debug("authData = " + authData);
                    ifaaRequest.setIfaaMsg(Base64.encodeToString(authData.getBytes(), Base64.NO_WRAP));
                    String ifaaRequestJson = ifaaRequest.toJson();
                    MyLog.debug("注册请求 ifaaRequestJson is : \n"+ifaaRequestJson);
                    ifaaResult = new IFAAResult(IFAACommon.IFAA_SUCCESS, ifaaRequestJson);
                }

            }
        }
        return ifaaResult;
    }

    /**
     * The callback is stored before anything else because the later onStatus and onResult calls report
     * through it. Only failures are reported here, all as code "9". On success the outcome arrives
     * later through those calls.
     */
    public void processRegisterResponse(String serviceResponseInfo,IFAACallback callback){
            IFAAResult ifaaResult = null;
            this.callback = callback;
            MyLog.debug(" 服务器返回数据 ： " + serviceResponseInfo);
            // Each failure below (blank input, unparsable JSON, a non-success code, a null msg, an
            // empty decoded message) ends with IFAA_SERVER_ERROR and either the server's msg or a
            // fixed text.
            if (StringUtil.isBlank(serviceResponseInfo)) {
                MyLog.error("返回数据 serverMsg 为空");
                ifaaResult = new IFAAResult(IFAACommon.IFAA_SERVER_ERROR, "返回数据 serverMsg 为空");
            } else {
                IFAAResponse ifaaResponse = IFAAResponse.fromJson(serviceResponseInfo);
                if(StringUtil.isNull(ifaaResponse)){
                    MyLog.error("ifaaResponse == null ");
                    ifaaResult = new IFAAResult(IFAACommon.IFAA_SERVER_ERROR, "ifaaResponse == null ");
                }else{
                    MyLog.debug("ifaa.code = " + ifaaResponse.getCode());
                    // Calling equals on the constant means a null code from the server takes the
                    // error branch instead of throwing.
                    if(!Common.IFAA_SERVER_SUCCESS.equals(ifaaResponse.getCode())){
                        MyLog.error("服务器错误 ： " + ifaaResponse.getMsg());
                        ifaaResult = new IFAAResult(IFAACommon.IFAA_SERVER_ERROR, ifaaResponse.getMsg());
                    }else {
                        String ifaaMessageBase64 = ifaaResponse.getMsg();
                        MyLog.debug("ifaaMessageBase64 = " + ifaaMessageBase64);
                        if (ifaaMessageBase64 == null) {
                            MyLog.error("ifaaMessageBase64 == null ");
                            ifaaResult = new IFAAResult(IFAACommon.IFAA_SERVER_ERROR, "ifaaMessageBase64 == null ");
                        }else {
                            // The msg field carries the authenticator message in Base64;
                            // Base64.decode throws IllegalArgumentException on malformed input,
                            // and nothing here catches it.
                            String ifaaMessage =  new String(Base64.decode(ifaaMessageBase64, Base64.NO_WRAP));
                            MyLog.debug("ifaaMessage : " + ifaaMessage);
                            if (StringHelper.isEmpty(ifaaMessage)) {
                                MyLog.error("ifaaMessage == null ");
                                ifaaResult = new IFAAResult(IFAACommon.IFAA_SERVER_ERROR, "ifaaMessage == null ");
                            }else {

                                // Stored before execute so resumeAuth can replay exactly the
                                // message just sent.
                                pendingMessage=ifaaMessage;
                                com.zenletra.sdk.b.a.OperationRequest message = new com.zenletra.sdk.b.a.OperationRequest(2,2);
                                message.setMessage(ifaaMessage);
                                message.setUserId(baseInfo.getUserID());
                                message.setTransType(baseInfo.getTransactionType());

                                // Passing this makes the authenticator report to onStatus and
                                // onResult. ifaaResult stays null on this path, so the check below
                                // reports nothing and the outcome arrives only through those
                                // methods.
                                baseInfo.getAuthenticator().execute(message, this);
                            }
                        }
                    }
                }
            }
            if(ifaaResult!=null){
                this.callback.onResult(ifaaResult);
            }
    }

    /**
     * Handles the server's final reply. notifyAuthComplete runs before any parsing, so the
     * listener (if set) and the default screens get RESULT_COMPLETED even for a blank or failed
     * reply. Returns IFAA_SUCCESS with the token as message, or IFAA_SERVER_ERROR; every path
     * assigns a result, so it is never null.
     */
    public IFAAResult processTokenResponse(String serviceResponseInfo){
        MyLog.debug("服务器返回数据 ： " + serviceResponseInfo);
        notifyAuthComplete();
        IFAAResult ifaaResult = null;
        MyLog.debug(" 服务器返回数据 ： " + serviceResponseInfo);
        if (StringUtil.isBlank(serviceResponseInfo)) {
            MyLog.error("返回数据 serverMsg 为空");
            ifaaResult = new IFAAResult(IFAACommon.IFAA_SERVER_ERROR, "返回数据 serverMsg 为空");
        } else {
            IFAAResponse ifaaResponse = IFAAResponse.fromJson(serviceResponseInfo);
            if(StringUtil.isNull(ifaaResponse)){
                MyLog.error("ifaaResponse == null ");
                ifaaResult = new IFAAResult(IFAACommon.IFAA_SERVER_ERROR, "ifaaResponse == null ");
            }else {
                MyLog.debug("ifaa.code = " + ifaaResponse.getCode());
                if (Common.IFAA_SERVER_SUCCESS.equals(ifaaResponse.getCode())) {
                    // IFAA 存本地
                    IfaaSharedPreferences ifaaSharedPreferences = new IfaaSharedPreferences(baseInfo);
                    String ifaaToken = ifaaResponse.getToken();
                    MyLog.debug("ifaaToken received");
                    ifaaSharedPreferences.saveIfaaToken(ifaaToken);
                    ifaaResult = new IFAAResult(IFAACommon.IFAA_SUCCESS, ifaaToken);
                    // A non-empty unRegMsg is the Base64 of a message the authenticator runs as a
                    // separate request; when it is empty, nothing is sent.
                    String unRegMsgBase64 = ifaaResponse.getUnRegMsg();
                    MyLog.debug("ifaaMessageBase64 = " + unRegMsgBase64);
                    if (!TextUtil.isEmpty(unRegMsgBase64)) {
                        // Decoded with Base64.DEFAULT here, while the register path decodes with
                        // NO_WRAP.
                        String unRegMsg = new String(Base64.decode(unRegMsgBase64, Base64.DEFAULT));
                        if (TextUtil.isEmpty(unRegMsg)) {
                            MyLog.error("unRegMsg 字段解码为空");
                        } else {
                            com.zenletra.sdk.b.a.OperationRequest deregMessage = new com.zenletra.sdk.b.a.OperationRequest(4, 2);
                            deregMessage.setMessage(unRegMsg);
                            MyLog.debug(">> DRG TEE");
                            // This listener only logs, so the outcome of the unregister request
                            // never reaches the callback or the returned result.
                            baseInfo.getAuthenticator().execute(deregMessage, new OperationCallback() {
                                @Override
                                public void onStatus(int i) {
                                    MyLog.debug("dereg onStatus: " + i);
                                }

                                @Override
                                public void onResult(OperationResult authResult) {
                                    MyLog.info(">> DRG FINISH : " + authResult.getCode());
                                }
                            });
                        }
                    } else {
                        MyLog.debug("unRegMsgBase64 字段为空第一次注册");
                    }
                } else {
                    MyLog.error("服务器错误 ： " + ifaaResponse.getMsg());
                    ifaaResult = new IFAAResult(IFAACommon.IFAA_SERVER_ERROR, ifaaResponse.getMsg());
                }
            }
        }
        return ifaaResult;
    }

    @Override
    public void onStatus(int status) {
        MyLog.debug("注册 status : " + status);
        AuthStatusCode authStatusCode = null;
        if (1 == status) {
            authStatusCode = AuthStatusCode.STATUS_WAITING_FOR_INPUT;
        } else if (2 == status) {
            authStatusCode = AuthStatusCode.STATUS_INPUTTING;
        } else if (103 == status) {
            authStatusCode = AuthStatusCode.STATUS_NO_MATCH;
        } else if (100 == status) {
            authStatusCode = AuthStatusCode.RESULT_SUCCESS;
        } else if (113 == status) {
            authStatusCode = AuthStatusCode.RESULT_TIMEOUT;
        } else {
            MyLog.error("未知状态码 ： " + status);
            return;
        }
        callback.onStatus(authStatusCode);

        // With the default UI, fingerprint statuses go to FingerPrintAuthActivity. Every other
        // auth type takes the else branch and starts FaceAuthActivity, which also receives this
        // flow and the callback.
        if(baseInfo.getUsingDefaultAuthUI()) {
            if(baseInfo.getAuthType()== IFAAAuthTypeEnum.AUTHTYPE_FINGERPRINT) {
                // 发送指纹验证状态码
                FingerPrintAuthActivity.start(baseInfo, authStatusCode,true);
            }else{
                FaceAuthActivity.start( true, this,null,baseInfo, authStatusCode,callback);
            }
        }

    }

    @Override
    public void onResult(OperationResult authResult) {
        MyLog.debug("注册 AUTH Result : " + authResult.getCode());

        String ifaaCode = null;
        String ifaaMessage = null;
        AuthStatusCode authStatusCode;
        IFAAResult ifaaResult = null;
        // The message stays the generic text unless the default UI is on; then fingerprint or face
        // replaces it with a type-specific text.
        if(authResult.getCode()==103){
            authStatusCode = AuthStatusCode.RESULT_FAIL;
            ifaaCode = IFAACommon.IFAA_STATUS_RESULT_AUTH_FAIL;
            ifaaMessage = "系统验证失败";
            callback.onStatus(authStatusCode);

            if(baseInfo.getUsingDefaultAuthUI()) {
                if(baseInfo.getAuthType() == IFAAAuthTypeEnum.AUTHTYPE_FINGERPRINT) {
                    // 指纹匹配错误
                    FingerPrintAuthActivity.start(baseInfo, authStatusCode,true);
                    ifaaMessage = "系统指纹验证失败";
                }else if(baseInfo.getAuthType() == IFAAAuthTypeEnum.AUTHTYPE_FACE){
                    FaceAuthActivity.start(true, this,null,baseInfo, authStatusCode,callback);
                    ifaaMessage = "系统人脸验证失败";
                }
            }
        }else if(authResult.getCode()==102){
            // Starts as a plain cancel; only the fallback check below can turn it into a fallback.
            authStatusCode = AuthStatusCode.RESULT_CANCELED;
            ifaaCode = IFAACommon.IFAA_STATUS_RESULT_CANCELED;
            ifaaMessage="本地认证操作已被取消";
            if(baseInfo.getUsingDefaultAuthUI()) {
                // Fallback needs the default UI, the fingerprint type and the screen's static
                // fallback flag. The flag is cleared so a later cancel is reported as a plain
                // cancel. Example: fingerprint, default UI, flag true gives
                // onStatus(RESULT_FALLBACK), then RESULT_COMPLETED from notifyAuthComplete, then
                // onResult with IFAA_STATUS_RESULT_FALLBACK.
                if (FingerPrintAuthActivity.getFallbackSelected() && baseInfo.getAuthType() == IFAAAuthTypeEnum.AUTHTYPE_FINGERPRINT) {
                    if (FingerPrintAuthActivity.getFallbackSelected()) {
                        authStatusCode = AuthStatusCode.RESULT_FALLBACK;
                        ifaaCode = IFAACommon.IFAA_STATUS_RESULT_FALLBACK;
                        FingerPrintAuthActivity.setFallbackSelected(false);
                        ifaaMessage = "认证操作已被取消并跳转到其他操作";
                    }
                }
            }
            callback.onStatus(authStatusCode);

        }else if(authResult.getCode()==129){
            // With the default UI off, ifaaMessage is never assigned in this branch, so the result
            // carries a null message.
            authStatusCode = AuthStatusCode.RESULT_SYSTEMBLOCK;
            ifaaCode = IFAACommon.IFAA_STATUS_RESULT_SYSTEM_BLOCK;
            callback.onStatus(authStatusCode);
            if (baseInfo.getUsingDefaultAuthUI()) {
                if (baseInfo.getAuthType()== IFAAAuthTypeEnum.AUTHTYPE_FINGERPRINT) {
                    // 多次错误
                    FingerPrintAuthActivity.start(baseInfo, authStatusCode, true);
                    ifaaMessage = "连续多次校验失败，指纹校验被暂时锁定";
                } else {
                    ifaaMessage = "连续多次校验失败，人脸校验被暂时锁定";
                    FaceAuthActivity.start( true, this,null,baseInfo, authStatusCode, callback);
                }
            }
        }else if(authResult.getCode()==113) {

            // Only the fingerprint screen is shown the timeout; a face screen receives just the
            // later RESULT_COMPLETED.
            authStatusCode = AuthStatusCode.RESULT_TIMEOUT;
            callback.onStatus(authStatusCode);
            if(baseInfo.getUsingDefaultAuthUI()) {
                if(baseInfo.getAuthType()== IFAAAuthTypeEnum.AUTHTYPE_FINGERPRINT) {
                    FingerPrintAuthActivity.start(baseInfo, authStatusCode,true);
                }
            }
            ifaaCode = IFAACommon.IFAA_STATUS_RESULT_TIMEOUT;
            ifaaMessage = "认证超时";

        }else if (authResult.getCode() == 405) {
            // This branch and the ones after it send no status of their own, so the listener sees
            // only the RESULT_COMPLETED from notifyAuthComplete.
            MyLog.error("错误 ： RESULT_TEE_INVOKE_RETURN_NULL");
            ifaaCode = IFAACommon.IFAA_STATUS_RESULT_TEE_ERROR;
            ifaaMessage = "TEE调用返回空";
        } else if (authResult.getCode() == 406) {
            MyLog.error("错误 ： RESULT_SERVICE_BUSY");
            ifaaCode = "9";
            ifaaMessage = "服务被占用，请勿重复操作.";
        } else if (authResult.getMessage() != null && authResult.getMessage().contains("NOT_SUPPORT_ERROR_TYPE")&& "Xiaomi".equalsIgnoreCase(Build.BRAND)){
            ifaaCode = IFAACommon.IFAA_STATUS_RESULT_SYSTEM_ERROR;
            ifaaMessage = "错误 : 手机系统问题, 请升级系统版本";
        } else {
            // Code 100 also lands here, since no earlier branch matches it. These values go unused
            // for it, because the success block below builds the result and the non-100 block is
            // skipped.
            ifaaCode = IFAACommon.IFAA_STATUS_RESULT_TEE_ERROR;
            ifaaMessage = "错误 : TEE 认证失败. 错误信息为 " + authResult.getMessage();
        }
        if (authResult.getCode() == 100) {
            // The authenticator's response data is turned into bytes in the platform default
            // charset and Base64-encoded without line breaks. It becomes ifaaMsg in a request
            // filled the same way as in buildRegisterRequest, and that JSON is the success
            // message.
            String ifaaRespMsg = authResult.getData();
            MyLog.debug("responseData : " + ifaaRespMsg);
            String  ifaaRespMsgstring= Base64.encodeToString(ifaaRespMsg.getBytes(), Base64.NO_WRAP);
            IFAARequest request = new IFAARequest();
            request.setVer(baseInfo.getRequestVersion());
            request.setTransId(baseInfo.getTransactionID());
            request.setTransPayload(baseInfo.getTransactionPayload());
            request.setTransType(baseInfo.getTransactionType());
            request.setUserId(baseInfo.getUserID());
            request.setPackageId(DeviceUtil.getPackageId(baseInfo.getContext()));
            request.setPlatform("1");
            request.setDeviceId(baseInfo.getAuthenticator().getDeviceId());
            //设置验证方式
            request.setAuthType(baseInfo.getAuthType().getValue());
            request.setIfaaVer(baseInfo.getIfaaVersion());
            request.setIfaaMsg(ifaaRespMsgstring);
            String ifaaRequestJson = request.toJson();
            MyLog.debug("注册响应 ifaaRequestJson is : \n"+ifaaRequestJson);
            ifaaResult = new IFAAResult(IFAACommon.IFAA_SUCCESS,ifaaRequestJson);
        }
        if (authResult.getCode() != 100) {
            // For every non-success code, completion is sent before onResult; on success nothing
            // is sent here, and processTokenResponse sends it later.
            notifyAuthComplete();
            // Face is not listed, so for a failed face result ifaaResult stays null and the final
            // check sends nothing.
            if (baseInfo.getAuthType()==IFAAAuthTypeEnum.AUTHTYPE_FINGERPRINT||baseInfo.getAuthType()==IFAAAuthTypeEnum.AUTHTYPE_PIN||baseInfo.getAuthType()==IFAAAuthTypeEnum.AUTHTYPE_GESTURE) {
                ifaaResult = new IFAAResult(ifaaCode, ifaaMessage);
            }
        }

        if(ifaaResult != null){
            callback.onResult(ifaaResult);
        }
    }

    /**
     * Sends RESULT_COMPLETED to the listener when one is set and, with the default UI, to the
     * fingerprint or face screen; PIN and gesture get no screen update here. processTokenResponse
     * and every non-success onResult call it.
     */
    public void notifyAuthComplete() {
        MyLog.debug("sendAuthStatusCodeComplete");
        AuthStatusCode authStatusCode = AuthStatusCode.RESULT_COMPLETED;
        if(null!=callback){
            callback.onStatus(authStatusCode);
        }
        if(baseInfo.getUsingDefaultAuthUI()) {
            if(baseInfo.getAuthType() == IFAAAuthTypeEnum.AUTHTYPE_FINGERPRINT) {
                FingerPrintAuthActivity.start(baseInfo, authStatusCode,true);
            }else if (baseInfo.getAuthType() == IFAAAuthTypeEnum.AUTHTYPE_FACE){
                FaceAuthActivity.start( true, this,null,baseInfo, authStatusCode,callback);
            }
        }
    }

    /**
     * Sends the message saved by processRegisterResponse again, with the same user ID and
     * transaction type and this object as the listener. pendingMessage is null until that method
     * has passed a message to the authenticator.
     */
    public void resumeAuth() {
        com.zenletra.sdk.b.a.OperationRequest message = new com.zenletra.sdk.b.a.OperationRequest(2, 2);
        message.setMessage(pendingMessage);
        message.setUserId(baseInfo.getUserID());
        message.setTransType(baseInfo.getTransactionType());
        baseInfo.getAuthenticator().execute(message, this);
    }

    /**
     * Returns true only when the authInfo produced from the password is non-empty and has been
     * handed, together with the auth type, to DeviceConfig.getInstance(). It needs
     * a context, an auth type, a transaction type and user ID that each pass StringHelper.isBlank, and a password
     * of at least one byte. Otherwise it logs and returns false.
     */
    public boolean setPassword(byte[] password, boolean requiresAuth) {
        // The conditions run left to right and stop at the first false one, so a null auth type is
        // caught before getValue is called below.
        if (baseInfo.getContext() != null
            && baseInfo.getAuthType() != null
            && !StringHelper.isBlank(baseInfo.getTransactionType())
            && !StringHelper.isBlank(baseInfo.getUserID())
            && password != null
            && password.length >= 1) {

            PinStore pinStore = new PinStore(
                baseInfo.getContext(),
                baseInfo.getAuthType().getValue(),
                baseInfo.getTransactionType(),
                baseInfo.getUserID()
            );

            byte[] authInfo;
            try {
                // When requiresAuth is true the one-argument overload is used; when false, false
                // is passed to the two-argument overload.
                if (requiresAuth) {
                    authInfo = pinStore.setPassword(password);
                } else {
                    authInfo = pinStore.setPassword(password, false);
                }
            } catch (com.zenletra.sdk.tlv.exception.IfaaException e) {
                MyLog.error("Failed to set password, error: " + e.getMessage());
                return false;
            }

            if (authInfo != null && authInfo.length >= 1) {
                // The auth type value is written as the status, then authInfo, onto the object
                // returned by DeviceConfig.getInstance() rather than onto this flow.
                com.zenletra.sdk.auth.DeviceConfig deviceConfig = com.zenletra.sdk.auth.DeviceConfig.getInstance();
                deviceConfig.setStatus(baseInfo.getAuthType().getValue());
                deviceConfig.setAuthInfo(authInfo);
                return true;
            } else {
                MyLog.error("Failed to set password, authInfo is null.");
                return false;
            }
        } else {
            MyLog.error("Failed to set password, missing parameters.");
            return false;
        }
    }

}
