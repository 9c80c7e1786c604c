/*
 * Removes a stored "CFCA" credential in two steps. run() prepares a local deregistration and posts
 * one gateway request. onResponse() checks the reply and finishes the local step through
 * IFAADeregister. run() must reach the send first, because it sets the deregister and certStore
 * fields that onResponse() reads. Each failure branch reports once through CACallback and goes no
 * further.
 */
package com.valmeza.ca.cfca;

import android.content.Context;

import com.valmeza.ca.CACallback;
import com.valmeza.ca.util.CertStore;
import com.valmeza.ca.util.DigestUtil;
import com.valmeza.ca.util.http.PostClient;
import com.valmeza.ca.bean.CARequest;
import com.valmeza.ca.bean.CAResponse;
import com.valmeza.ca.bean.CAResult;
import com.valmeza.ca.bean.Cfca;
import com.valmeza.ca.constants.CACode;
import com.valmeza.core.device.DeviceUtil;
import com.valmeza.core.utils.MyLog;
import com.valmeza.core.utils.StringUtil;
import com.valmeza.ifaa.AuthStatusCode;
import com.valmeza.ifaa.IFAAAuthTypeEnum;
import com.valmeza.ifaa.IFAABaseInfo;
import com.valmeza.ifaa.IFAACommon;
import com.valmeza.ifaa.bean.IFAAGWRequest;
import com.valmeza.ifaa.bean.IFAAGWResponse;
import com.valmeza.ifaa.bean.IFAAInitInfo;
import com.valmeza.ifaa.bean.IFAARequestBaseInfo;
import com.valmeza.ifaa.bean.IFAAResult;
import com.valmeza.ifaa.biz.IFAACallback;
import com.valmeza.ifaa.biz.IFAADeregister;
import com.valmeza.ifaa.constants.Common;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

public class CfcaDeregisterTask extends Thread implements ResponseCallback {
    private Context ctx;
    private CACallback callback;
    private String initInfoJson;
    private PostClient requestSender;
    private IFAAAuthTypeEnum authType;
    private IFAADeregister deregister;
    private CertStore certStore;

    /**
     * The Context is used for the base info and the device ID, and authType is copied into the
     * base info. The callback receives the single CAResult of this task.
     */
    public CfcaDeregisterTask(Context context, String initInfo, IFAAAuthTypeEnum authType, CACallback callback) {
        this.callback = callback;
        this.initInfoJson = initInfo;
        this.ctx = context;
        this.authType = authType;
        // requestSender is still unset at this point, so each task builds its own PostClient to
        // pass to sendAsync.
        if (StringUtil.isNull(requestSender)) {
            this.requestSender = new PostClient();
        }
    }

    @Override
    public synchronized void run() {
        // With no init info nothing is sent, and the caller gets CA_CLIENT_ERROR on this thread.
        if (StringUtil.isBlank(initInfoJson)) {
            CAResult caResult = new CAResult(CACode.CA_CLIENT_ERROR, "mCAInitInfo == null");
            callback.onResult(caResult);
        } else {
            IFAABaseInfo baseInfo = new IFAABaseInfo(ctx);
            IFAAInitInfo initInfo = IFAAInitInfo.fromJson(initInfoJson);
            baseInfo.setTransactionID(initInfo.getTransId());
            baseInfo.setAuthType(authType);
            baseInfo.setTransactionType("CFCA");
            Cfca caPayload = Cfca.fromJson(initInfo.getTransPayload());
            // 设置UserID
            if ("8".equals(caPayload.getIdType())) {
                baseInfo.setUserID(DigestUtil.sha256Hex(caPayload.getIdNo() + caPayload.getTransactorNo() + caPayload.getBusPermission()));
            } else {
                baseInfo.setUserID(DigestUtil.sha256Hex(caPayload.getIdNo()));
            }

            // CertStore is keyed by this base info, so getSerialNumber() below returns what
            // registration saved for the same user ID.
            certStore = new CertStore(baseInfo);

            deregister = new IFAADeregister(baseInfo);
            // On success the message of deregInit() is a JSON CARequest. It becomes the biz
            // content of the gateway request.
            IFAAResult ifaaResult = deregister.deregInit();
            if (IFAACommon.IFAA_SUCCESS.equals(ifaaResult.getCode())) {
                String msg = ifaaResult.getMsg();
                IFAAGWRequest request = new IFAAGWRequest();
                request.setAct("cfca/unreg");
                request.setAppId(initInfo.getAppId());
                request.setSign(initInfo.getSign());
                request.setTimestamp(initInfo.getTimestamp());
                // The gateway receives the transaction ID and the raw payload again as extend
                // params, next to the signed app fields.
                Map<String, String> extendParams = new HashMap<> (2);
                extendParams.put("TRANSACTION_ID", initInfo.getTransId());
                extendParams.put("TRANSACTION_PAYLOAD", initInfo.getTransPayload());
                request.setExtendParams(extendParams);
                CARequest caRequest = CARequest.fromJson(msg);
                caRequest.setTransType("CFCA");
                // The payload sent back carries the stored certificate serial and this device's
                // ID, so the server can find the certificate to revoke.
                caPayload.setCertSN(certStore.getSerialNumber());
                caPayload.setDeviceId(DeviceUtil.getDeviceId(ctx));
                String cfcaPayload = caPayload.toJson();
                caRequest.setCfca(cfcaPayload);
                String bizContent = caRequest.toJson();
                request.setBizContent(bizContent);
                String reqJson = request.toJson();
                MyLog.debug("注销第一次请求: " + reqJson);
                IFAARequestBaseInfo requestBaseInfo = new IFAARequestBaseInfo(reqJson, Common.IFAAProcess.DEREG_REQ);
                requestBaseInfo.setUrl(PostClient.CA_URL);
                // The reply comes back asynchronously through onResponse(), and run() returns here
                // without calling the callback.
                PostClient.sendAsync(requestSender, requestBaseInfo, this);
            } else {
                CAResult caResult = new CAResult(ifaaResult.getCode(), ifaaResult.getMsg());
                callback.onResult(caResult);
            }
        }
    }

    @Override
    public void onResponse(int code, String body, Common.IFAAProcess process) {
        {
            // The process tag is not checked. A non-200 status is reported as CA_SERVER_ERROR with
            // the body, as are an empty body and either failing code below.
            if (HttpURLConnection.HTTP_OK != code) {
                String msg = "网络错误: " + body;
                MyLog.error("注销第一次请求出错了: " + msg);
                CAResult caResult = new CAResult(CACode.CA_SERVER_ERROR, msg);
                callback.onResult(caResult);
            } else {
                if (StringUtil.isBlank(body)) {
                    MyLog.error("注销第一次请求出错了: info" + " == null");
                    CAResult caResult = new CAResult(CACode.CA_SERVER_ERROR, "info" + " == null");
                    callback.onResult(caResult);
                } else {
                    MyLog.debug("注销第一次返回的报文: " + body);
                    IFAAGWResponse ifaaGWResponse = IFAAGWResponse.fromJson(body);
                    // Two codes must both succeed: the gateway envelope code, and then the code
                    // inside its bizContent.
                    if (!Common.IFAA_SERVER_SUCCESS.equals(ifaaGWResponse.getCode())) {
                        MyLog.error("注销第一次请求服务端返回失败: " + body);
                        CAResult caResult = new CAResult(CACode.CA_SERVER_ERROR, body);
                        callback.onResult(caResult);
                    } else {
                        // The whole bizContent, not only its code, is handed to dereg() to finish
                        // the local deregistration.
                        final String bizContent = ifaaGWResponse.getBizContent();
                        CAResponse caResponse = CAResponse.fromJson(bizContent);
                        if (!Common.IFAA_SERVER_SUCCESS.equals(caResponse.getCode())) {
                            MyLog.error("bizContent 返回出错: code: " + caResponse.getCode() + ",message: " + caResponse.getMsg());
                            CAResult caResult = new CAResult(CACode.CA_SERVER_ERROR, body);
                            callback.onResult(caResult);
                        } else {
                            //开始注销
                            deregister.dereg(bizContent, new IFAACallback() {
                                @Override
                                public void onResult(IFAAResult ifaaResult) {
                                    // The stored serial and certificate content are blanked only
                                    // when local deregistration succeeds. Either way the IFAA code
                                    // and message are passed on unchanged.
                                    if (IFAACommon.IFAA_SUCCESS.equals(ifaaResult.getCode())) {
                                        certStore.saveSerialNumber("");
                                        certStore.saveContent("");
                                    }
                                    CAResult caResult = new CAResult(ifaaResult.getCode(), ifaaResult.getMsg());
                                    callback.onResult(caResult);
                                }

                                @Override
                                public void onStatus(AuthStatusCode code) {
                                    // 注销不需要处理AuthStatusCode
                                }
                            });
                        }
                    }
                }
            }
        }
    }
}
