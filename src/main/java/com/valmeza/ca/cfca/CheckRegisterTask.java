/*
 * Decides on a worker thread whether the CFCA credential described by a JSON init string is
 * registered on this device, and reports the outcome as a CAResult through the callback. The run
 * method parses the init info, fills the shared baseInfo field and derives a hashed user ID. For
 * PIN auth it may first ask the server through PostClient and finish later in onResponse. Every
 * "registered" path ends in checkRegistration, which also requires a local certificate and token.
 */
package com.valmeza.ca.cfca;

import android.content.Context;

import com.valmeza.ca.CACallback;
import com.valmeza.ca.util.CertStore;
import com.valmeza.ca.util.DigestUtil;
import com.valmeza.ca.util.http.PostClient;
import com.valmeza.ca.bean.CARequest;
import com.valmeza.ca.bean.CAResult;
import com.valmeza.ca.bean.Cfca;
import com.valmeza.ca.constants.CACode;
import com.valmeza.core.device.DeviceUtil;
import com.valmeza.core.utils.MyLog;
import com.valmeza.core.utils.StringUtil;
import com.valmeza.ifaa.IFAAAuthTypeEnum;
import com.valmeza.ifaa.IFAABaseInfo;
import com.valmeza.ifaa.IFAACommon;
import com.valmeza.ifaa.bean.IFAAGWRequest;
import com.valmeza.ifaa.bean.IFAAGWResponse;
import com.valmeza.ifaa.bean.IFAAInitInfo;
import com.valmeza.ifaa.bean.IFAARequestBaseInfo;
import com.valmeza.ifaa.bean.IFAAResult;
import com.valmeza.ifaa.biz.IFAAStatus;
import com.valmeza.ifaa.constants.Common;
import com.valmeza.ifaa.utils.IfaaSharedPreferences;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

/**
 * Call start(), not the constructor, to do the work. For PIN auth the final result may arrive
 * later, from onResponse rather than from run.
 */
public class CheckRegisterTask extends Thread implements ResponseCallback {
	private Context context;
	private CACallback callback;
	private String initInfo;
	private IFAAAuthTypeEnum authType;
	private IFAAStatus status;
	private PostClient requestSender;
	private IFAABaseInfo baseInfo;
	
	public CheckRegisterTask(Context context, String initInfo, IFAAAuthTypeEnum authType, CACallback callback){
		this.callback = callback;
		this.initInfo = initInfo;
		this.authType = authType;
		this.context = context;
		if(StringUtil.isNull(requestSender)){
			requestSender = new PostClient();
		}
	}
	@Override
	public void run() {
		// A blank init string ends the task with a client error before any parsing.
		if(StringUtil.isBlank(initInfo)){
			CAResult caResult = new CAResult(CACode.CA_CLIENT_ERROR, "mCAInitInfo == null");
			this.callback.onResult(caResult);
			return;
		}
		// This is kept in a field because checkRegistration and onResponse read it after run has
		// moved on.
		baseInfo = new IFAABaseInfo(context);
		
		IFAAInitInfo info = IFAAInitInfo.fromJson(initInfo);
		baseInfo.setTransactionID(info.getTransId());
		baseInfo.setAuthType(this.authType);
		baseInfo.setTransactionType("CFCA");
		// For ID type "8" the user ID also covers the transactor number and business permission
		Cfca cfca = Cfca.fromJson(info.getTransPayload());
		// The parts are joined with no separator before hashing. For example, idNo "A1",
		// transactorNo "B2" and busPermission "C3" hash the string "A1B2C3".
		if("8".equals(cfca.getIdType())){
			baseInfo.setUserID(DigestUtil.sha256Hex(cfca.getIdNo() + cfca.getTransactorNo() + cfca.getBusPermission()));
		}else{
			baseInfo.setUserID(DigestUtil.sha256Hex(cfca.getIdNo()));
		}
		
		// Only PIN auth makes a server round trip. Any other auth type goes straight to the local
		// check.
		if(IFAAAuthTypeEnum.AUTHTYPE_PIN == this.authType){
			this.status = new IFAAStatus(this.baseInfo);
			// The stored token is cleared before the status check. Until a new one is saved,
			// checkRegistration sees a blank token and reports not registered.
			new IfaaSharedPreferences(baseInfo).saveIfaaToken("");
			IFAAResult result = status.checkStatusInit();
			// Success from checkStatusInit means ask the server, and "registered" means check
			// locally. Any other code and message are passed back unchanged.
			if(IFAACommon.IFAA_SUCCESS.equals(result.getCode())){
				String msg = result.getMsg();				
				IFAAGWRequest request = new IFAAGWRequest();
				request.setAct("cfca/cap");
				request.setAppId(info.getAppId());
				request.setSign(info.getSign());
				request.setTimestamp(info.getTimestamp());
				Map<String, String> map = new HashMap<String, String>(2);
				map.put("TRANSACTION_ID", info.getTransId());
				map.put("TRANSACTION_PAYLOAD", info.getTransPayload());
				request.setExtendParams(map);
				// The init result's message becomes the CA request body. The CFCA payload, now
				// carrying the device ID, is embedded in it as a JSON string.
				CARequest caRequest = CARequest.fromJson(msg);
				caRequest.setTransType("CFCA");
				cfca.setDeviceId(DeviceUtil.getDeviceId(context));
				caRequest.setCfca(cfca.toJson());
				request.setBizContent(caRequest.toJson());
				String requestStr = request.toJson();
				MyLog.debug("检查注册状态第一次请求: " + requestStr);
				// This local shadows the baseInfo field. checkRegistration still uses the field
				// set in run.
				IFAARequestBaseInfo baseInfo = new IFAARequestBaseInfo(requestStr, Common.IFAAProcess.CHECK_REG_STATUS);
				baseInfo.setUrl(PostClient.CA_URL);
				// The reply arrives in onResponse, which uses status, so status must be set before
				// this call.
				PostClient.sendAsync(requestSender, baseInfo, this);
				
			}else if(IFAACommon.IFAA_STATUS_REGISTERED.equals(result.getCode())){
				checkRegistration();			
			}else{
				CAResult caResult = new CAResult(result.getCode(), result.getMsg());
				this.callback.onResult(caResult);
			}
		}else{
			checkRegistration();
		}
		
	}
	
	/**
	 * A credential counts as registered only if the serial number, the certificate content and the
	 * token are all non-blank. Any blank value gives not registered.
	 */
	private void checkRegistration(){
		CertStore certStore = new CertStore(baseInfo);
		String sn = certStore.getSerialNumber();
		String certContent = certStore.getContent();
		String ifaaToken = new IfaaSharedPreferences(baseInfo).getIfaaToken();
		if(StringUtil.isBlank(sn) || StringUtil.isBlank(certContent) || StringUtil.isBlank(ifaaToken)){
			MyLog.error("未注册");
			CAResult caResult = new CAResult(CACode.CA_STATUS_NOT_REGISTERED, "未注册");
			this.callback.onResult(caResult);
		}else{
			MyLog.error("已经注册");
			CAResult caResult = new CAResult(CACode.CA_STATUS_REGISTERED, "已经注册");
			this.callback.onResult(caResult);
		}
	}
	
	@Override
	public void onResponse(int code, String info, Common.IFAAProcess process) {
		// Any code other than HTTP 200 becomes a server error that carries the reply text.
		if(HttpURLConnection.HTTP_OK != code){
			String msg = "网络错误: " + info;
			MyLog.error("检查注册状态第一次请求出错了: " + msg);
			CAResult caResult = new CAResult(CACode.CA_SERVER_ERROR, msg);
			this.callback.onResult(caResult);
			return;
		}
		if(StringUtil.isBlank(info)){
			MyLog.error("检查注册状态第一次请求出错了: " + "info == null");
			CAResult caResult = new CAResult(CACode.CA_SERVER_ERROR, "info == null");
			this.callback.onResult(caResult);
			return;
		}
		MyLog.debug("检查注册状态第一次返回的报文: " + info);
		IFAAGWResponse response = IFAAGWResponse.fromJson(info);
		// A success reply still does not settle the matter. The status check must say registered,
		// and then the local certificate and token must be present.
		if(Common.IFAA_SERVER_SUCCESS.equals(response.getCode())){
			String bizContent = response.getBizContent();
			IFAAResult result = status.checkStatus(bizContent);
			if(IFAACommon.IFAA_STATUS_REGISTERED.equals(result.getCode())){
				checkRegistration();
			}else{
				CAResult caResult = new CAResult(result.getCode(), result.getMsg());
				this.callback.onResult(caResult);
			}
		}else{
			// On a server failure, the whole raw reply is returned as the message.
			MyLog.error("检查注册状态第一次请求服务端返回失败: " + info);
			CAResult caResult = new CAResult(CACode.CA_SERVER_ERROR, info);
			this.callback.onResult(caResult);
		}
		
	}
	
}
