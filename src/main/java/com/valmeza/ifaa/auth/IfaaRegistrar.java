/*
 * Builds an IFAA deregistration request for a server, then takes the server's reply, decodes its
 * message and hands it to the authenticator's TEE, reporting the outcome through an IFAACallback.
 * getDeregisterRequest should run before onResult fires, since it loads the stored token that the
 * success result returns. handleServerResponse stores the callback that onResult later uses and
 * passes this object to the authenticator as its OperationCallback. The local token is cleared on
 * every onResult, whatever the TEE result code.
 */
package com.valmeza.ifaa.auth;

import android.util.Base64;

import com.valmeza.core.device.DeviceUtil;
import com.valmeza.core.utils.MyLog;
import com.valmeza.core.utils.StringUtil;
import com.valmeza.ifaa.IFAAAuthTypeEnum;
import com.valmeza.ifaa.IFAABaseInfo;
import com.valmeza.ifaa.IFAACommon;
import com.valmeza.ifaa.bean.IFAARequest;
import com.valmeza.ifaa.bean.IFAAResponse;
import com.valmeza.ifaa.bean.IFAAResult;
import com.valmeza.ifaa.biz.IFAACallback;
import com.valmeza.ifaa.constants.Common;
import com.valmeza.ifaa.utils.IfaaSharedPreferences;
import com.zenletra.sdk.b.a.OperationResult;
import com.zenletra.sdk.b.OperationCallback;
import com.zenletra.sdk.auth.PinStore;

public class IfaaRegistrar implements OperationCallback {

	private IFAABaseInfo baseInfo = null;
	private IfaaSharedPreferences sharedPreferences = null;
	/**
	 * Stays empty until getDeregisterRequest reads it from preferences.
	 */
	private String ifaaToken = "";

	/**
	 * Set by handleServerResponse and read by onResult.
	 */
	private IFAACallback callback = null;

	/**
	 * On null input the constructor returns early, so baseInfo and sharedPreferences stay null.
	 */
	public IfaaRegistrar(IFAABaseInfo ifaaBaseInfo) {
		if (StringUtil.isNull(ifaaBaseInfo)) {
			MyLog.error("传入参数错误, ifaaBaseInfo == null");
			return;
		}
		this.baseInfo = ifaaBaseInfo;
		sharedPreferences = new IfaaSharedPreferences(ifaaBaseInfo);
	}

	/**
	 * Checks run in order (IFAA support, stored token, device id). The first failure returns its
	 * status code and text, and no JSON is built. On success the request JSON travels in the
	 * result's message slot with IFAA_SUCCESS.
	 */
	public IFAAResult getDeregisterRequest() {
		MyLog.debug("开始检查是否支持IFAA");
		if (!baseInfo.getAuthenticator().isSupported()) {
			MyLog.error("当前系统不支持IFAA");
			return new IFAAResult(IFAACommon.IFAA_STATUS_NOT_SUPPORT, "当前系统不支持IFAA");
		}

		// The token is kept in the field because the success result in onResult returns it.
		ifaaToken = sharedPreferences.getIfaaToken();
		if (StringUtil.isBlank(ifaaToken)) {
			MyLog.error("本地为未注册状态");
			return new IFAAResult(IFAACommon.IFAA_STATUS_NOT_REGISTERED, "本地为未注册状态");
		}

		if (StringUtil.isBlank(baseInfo.getAuthenticator().getDeviceId())) {
			MyLog.error("TEE 错误:deviceId == null");
			return new IFAAResult(IFAACommon.IFAA_STATUS_RESULT_TEE_ERROR, "TEE 错误:deviceId == null");
		}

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
	    ifaaRequest.setToken(ifaaToken);
		ifaaRequest.setIfaaVer(baseInfo.getIfaaVersion());
		// The SDK client info string is Base64-encoded with NO_WRAP, so the encoded text has no
		// line breaks to upset the JSON value.
		byte[] deviceSpecialChar = com.zenletra.sdk.api.IfaaApi.getClientInfo(baseInfo.getContext(), null).getBytes();
		ifaaRequest.setIfaaMsg(Base64.encodeToString(deviceSpecialChar, Base64.NO_WRAP));
		
		String ifaaRequestJson = ifaaRequest.toJson();
		MyLog.debug( "注销请求 ifaaRequestJson is : " + "\n" + ifaaRequestJson);
		return new IFAAResult(IFAACommon.IFAA_SUCCESS, ifaaRequestJson);
	}

	/**
	 * The callback is stored before any check because onResult, reached through the authenticator,
	 * reports only through this field.
	 */
	public void handleServerResponse(String serverMsg, IFAACallback callback) {
		this.callback = callback;

		MyLog.debug( " 服务器返回数据 ： " + serverMsg);
		if (StringUtil.isBlank(serverMsg)) {
			MyLog.error("返回数据 serverMsg 为空");
			callback.onResult(new IFAAResult(IFAACommon.IFAA_SERVER_ERROR, "返回数据 serverMsg 为空"));
			return;
		}

		IFAAResponse ifaaResponse = IFAAResponse.fromJson(serverMsg);
		if (StringUtil.isNull(ifaaResponse)) {
			MyLog.error( "ifaaResponse == null " );
			callback.onResult(new IFAAResult(IFAACommon.IFAA_SERVER_ERROR, "ifaaResponse == null " ));
			return;
		}

		MyLog.debug( "ifaa.code = " + ifaaResponse.getCode());
		// Only a code equal to Common.IFAA_SERVER_SUCCESS goes on. For any other code, the
		// server's msg is passed back unchanged as the error text.
		if (!Common.IFAA_SERVER_SUCCESS.equals(ifaaResponse.getCode())){
			String errMsg = ifaaResponse.getMsg();
			MyLog.error( "服务器错误 ： " + errMsg);
			callback.onResult(new IFAAResult(IFAACommon.IFAA_SERVER_ERROR, errMsg));
			return;
		}

		String ifaaMessageBase64 = ifaaResponse.getMsg();
		MyLog.debug( "ifaaMessageBase64 = " + ifaaMessageBase64);
		if (ifaaMessageBase64 == null){
			MyLog.error( "ifaaMessageBase64 == null " );
			callback.onResult(new IFAAResult(IFAACommon.IFAA_SERVER_ERROR, "ifaaMessageBase64 == null " ));
			return;
		}

		// The bytes are turned into text with the platform default charset. Malformed Base64 makes
		// Base64.decode throw IllegalArgumentException, which this method does not catch.
		String ifaaMessage = new String(Base64.decode(ifaaMessageBase64, Base64.NO_WRAP));
		MyLog.debug( "ifaaMessage : " + ifaaMessage);
		if ("".equals(ifaaMessage)){
			MyLog.error( "ifaaMessage == null " );
			callback.onResult(new IFAAResult(IFAACommon.IFAA_SERVER_ERROR, "ifaaMessage == null " ));
			return;
		}

		// For PIN or gesture auth types, the locally stored password for this user and transaction
		// type is cleared before the TEE call.
		if (baseInfo.getAuthType().getValue() == IFAAAuthTypeEnum.AUTHTYPE_PIN.getValue()
				|| baseInfo.getAuthType().getValue() == IFAAAuthTypeEnum.AUTHTYPE_GESTURE.getValue()
				) {
			new PinStore(baseInfo.getContext(), baseInfo.getAuthType().getValue(), baseInfo.getTransactionType(),
					baseInfo.getUserID()).clearPassword();
		}
		com.zenletra.sdk.b.a.OperationRequest message = new com.zenletra.sdk.b.a.OperationRequest(4,2);
		message.setMessage(ifaaMessage);
		message.setUserId(baseInfo.getUserID());
		message.setTransType(baseInfo.getTransactionType());
		// Passing this makes the authenticator report back through onStatus and onResult below.
		baseInfo.getAuthenticator().execute(message, this ); //TEE 调用
	}

	@Override
	public void onStatus(int state) {
		// Status updates are only logged and change no state.
		MyLog.debug( "注销 status : " + state);
	}

	@Override
	public void onResult(OperationResult authResult) {
		// The token is cleared before the code is checked, so after any result the local state
		// reads as unregistered, and a later getDeregisterRequest returns
		// IFAA_STATUS_NOT_REGISTERED.
		sharedPreferences.saveIfaaToken(null);
		IFAAResult result;
		// Code 100 is taken as success, and the result carries the token loaded earlier by
		// getDeregisterRequest.
		if (authResult.getCode() == 100 ) {
			result = new IFAAResult(IFAACommon.IFAA_SUCCESS, ifaaToken);
			MyLog.debug( "注销成功 ：）");
		} else {
            String errorMsg = "注销失败 ： " + authResult.getMessage();
			MyLog.error( errorMsg);
			result = new IFAAResult(IFAACommon.IFAA_CLIENT_ERROR, errorMsg);
		}

		callback.onResult(result);
	}

}
