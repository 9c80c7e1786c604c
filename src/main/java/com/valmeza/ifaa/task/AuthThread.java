/*
 * Runs a two-leg IFAA authentication against the gateway. run() parses the init JSON, copies its
 * transaction ID and payload into the shared IFAABaseInfo, asks AuthProcessor for the first
 * payload and posts an ifaa/authInit request in the background through HttpPoster. handleResponse
 * receives both replies. The first reply's bizContent goes back to AuthProcessor, and its
 * successful result is posted as an ifaa/auth request. The second reply is mapped to a final
 * IFAAResult. Status updates from the processor pass straight to the caller's callback, and each
 * failure branch ends with exactly one onResult call.
 */
package com.valmeza.ifaa.task;

import com.valmeza.core.utils.MyLog;
import com.valmeza.core.utils.StringUtil;
import com.valmeza.ifaa.AuthStatusCode;
import com.valmeza.ifaa.IFAABaseInfo;
import com.valmeza.ifaa.IFAACommon;
import com.valmeza.ifaa.auth.AuthProcessor;
import com.valmeza.ifaa.bean.IFAAGWRequest;
import com.valmeza.ifaa.bean.IFAAGWResponse;
import com.valmeza.ifaa.bean.IFAAInitInfo;
import com.valmeza.ifaa.bean.IFAARequestBaseInfo;
import com.valmeza.ifaa.bean.IFAAResponse;
import com.valmeza.ifaa.bean.IFAAResult;
import com.valmeza.ifaa.biz.IFAACallback;
import com.valmeza.ifaa.constants.Common;
import com.valmeza.ifaa.utils.request.HttpPoster;

import java.util.HashMap;
import java.util.Map;

public class AuthThread extends Thread implements ResponseHandler {
    private IFAACallback callback;
    /**
     * Kept as raw JSON so the second leg can parse it again for appId, sign, timestamp and the
     * transaction fields.
     */
    private String initInfoJson;
    private IFAABaseInfo baseInfo;
    /**
     * The second-leg request JSON, returned as the message when the server reports a finger
     * change.
     */
    private String secondRequestJson;
    /**
     * Created in run() and needed by the first-leg response, so run() must have reached the send
     * before a reply is handled.
     */
    private AuthProcessor authManager;
    private HttpPoster requestSender;
    /**
     * Overwritten for each leg, so it always holds the request most recently sent.
     */
    private IFAARequestBaseInfo requestInfo;

    public AuthThread(String initInfoJson, IFAABaseInfo baseInfo, IFAACallback callback) {
        this.baseInfo = baseInfo;
        this.callback = callback;
        this.initInfoJson = initInfoJson;
        // The field is still null while the constructor runs, so a new HttpPoster is always
        // created here.
        if (StringUtil.isNull(requestSender)) {
            requestSender = new HttpPoster();
        }
        // A blank init JSON is reported synchronously on the constructing thread, before the
        // thread is started.
        if (StringUtil.isBlank(initInfoJson)) {
            IFAAResult result = new IFAAResult(IFAACommon.IFAA_CLIENT_ERROR, "IFAAInitInfoJson == null");
            callback.onResult(result);
        }
    }

    // 1.发起-->ifaa/authInit
    @Override
    public synchronized void run() {
        if (StringUtil.isBlank(initInfoJson)) {
            return; // already answered "8" by the constructor
        }
        // The transaction ID and payload must be on baseInfo before AuthProcessor is built from
        // it.
        IFAAInitInfo initInfo = IFAAInitInfo.fromJson(initInfoJson);
        baseInfo.setTransactionID(initInfo.getTransId());
        baseInfo.setTransactionPayload(initInfo.getTransPayload());
        authManager = new AuthProcessor(baseInfo);
        // On success the message is the first-leg bizContent. On failure the result goes to the
        // caller unchanged and nothing is sent.
        IFAAResult processStartResult = authManager.checkSupport();

        if (IFAACommon.IFAA_SUCCESS.equals(processStartResult.getCode())) {
            String bizContent = processStartResult.getMsg();
            IFAAGWRequest reqBean = new IFAAGWRequest();
            reqBean.setAct("ifaa/authInit");
            reqBean.setAppId(initInfo.getAppId());
            reqBean.setSign(initInfo.getSign());
            reqBean.setTimestamp(initInfo.getTimestamp());
            // Both legs send the same two extend params, taken from the init JSON.
            Map<String, String> map = new HashMap<String, String>(2);
            map.put("TRANSACTION_ID", initInfo.getTransId());
            map.put("TRANSACTION_PAYLOAD", initInfo.getTransPayload());
            reqBean.setExtendParams(map);
            reqBean.setBizContent(bizContent);
            String requestJson = reqBean.toJson();
            MyLog.error("认证第一次请求: " + requestJson);
            requestInfo = new IFAARequestBaseInfo(requestJson, Common.IFAAProcess.AUTH_GETREQ);
            // The request is tagged AUTH_GETREQ, the value handleResponse checks for the first
            // leg, and this thread is passed as the handler for the reply.
            HttpPoster.sendInBackground(requestSender, requestInfo, this);
        } else {
            callback.onResult(processStartResult);
        }
    }

    // 回调
    @Override
    public void handleResponse(int httpCode, String responseText, Common.IFAAProcess ifaaProcess) {
        IFAAResult result;
        if (ifaaProcess == Common.IFAAProcess.AUTH_GETREQ) {
            MyLog.error("认证第一次返回的报文: " + responseText);
            // Each leg checks twice. The HTTP code must equal ACCESS_SUCCESS, or the result is
            // IFAA_NETWORK_ERROR with a prefixed text. The gateway code must then equal
            // IFAA_SERVER_SUCCESS, or the result is IFAA_SERVER_ERROR with the raw reply.
            if (Common.ACCESS_SUCCESS == httpCode) {
                IFAAGWResponse responseBean = IFAAGWResponse.fromJson(responseText);
                if (Common.IFAA_SERVER_SUCCESS.equals(responseBean.getCode())) {
                    String bizContent = responseBean.getBizContent();
                    // AuthProcessor handles the server's bizContent and answers through this
                    // anonymous callback; a success message from it becomes the second-leg
                    // bizContent.
                    authManager.handleServerResponse(bizContent, new IFAACallback() {
                        @Override
                        public void onStatus(AuthStatusCode code) {
                            callback.onStatus(code);
                        }

                        @Override
                        public void onResult(IFAAResult result) {
                            if (IFAACommon.IFAA_SUCCESS.equals(result.getCode())) {
                                String bizContent = result.getMsg();
                                // The auth message is stored on the shared baseInfo before the
                                // second request is built.
                                baseInfo.setAuthMsg(bizContent);
                                // The initInfo parsed in run() was a local variable, so the kept
                                // JSON is parsed again here.
                                IFAAInitInfo initInfo = IFAAInitInfo.fromJson(initInfoJson);
                                IFAAGWRequest reqBean = new IFAAGWRequest();
                                reqBean.setAct("ifaa/auth");
                                reqBean.setAppId(initInfo.getAppId());
                                reqBean.setSign(initInfo.getSign());
                                reqBean.setTimestamp(initInfo.getTimestamp());
                                Map<String, String> map = new HashMap<String, String>(2);
                                map.put("TRANSACTION_ID", initInfo.getTransId());
                                map.put("TRANSACTION_PAYLOAD", initInfo.getTransPayload());
                                reqBean.setExtendParams(map);
                                reqBean.setBizContent(bizContent);
                                String requestJson = reqBean.toJson();
                                MyLog.error("认证第二次请求: " + requestJson);
                                secondRequestJson = requestJson;
                                requestInfo = new IFAARequestBaseInfo(requestJson, Common.IFAAProcess.AUTH_SENDRESP);
                                // AuthThread.this is passed because inside the anonymous callback,
                                // this refers to the callback.
                                HttpPoster.sendInBackground(requestSender, requestInfo, AuthThread.this);
                            } else {
                                MyLog.debug("调用SDK auth 失败: " + result.getMsg());
                                callback.onResult(result);
                            }
                        }
                    });
                } else {
                    MyLog.error("认证第一次请求服务端返回失败: " + responseText);
                    result = new IFAAResult(IFAACommon.IFAA_SERVER_ERROR, responseText);
                    callback.onResult(result);
                }
            } else {
                responseText = "认证网络错误: " + responseText;
                MyLog.error("认证第一次请求出错了: " + responseText);
                result = new IFAAResult(IFAACommon.IFAA_NETWORK_ERROR, responseText);
                callback.onResult(result);
            }
        } else if (ifaaProcess == Common.IFAAProcess.AUTH_SENDRESP) {
            MyLog.error("认证第二次返回的报文: " + responseText);
            if (Common.ACCESS_SUCCESS == httpCode) {
                IFAAGWResponse responseBean = IFAAGWResponse.fromJson(responseText);
                if (Common.IFAA_SERVER_SUCCESS.equals(responseBean.getCode())) {
                    String bizContent = responseBean.getBizContent();
                    // The gateway bizContent holds a nested IFAAResponse whose own code decides
                    // the outcome. Success returns the whole gateway reply as the message.
                    // IFAA_FINGER_CHANGE returns IFAA_WRONG_AUTHDATAINDEX with the saved second
                    // request. Any other code returns IFAA_SERVER_ERROR with the nested message.
                    IFAAResponse response = IFAAResponse.fromJson(bizContent);
                    String message = response.getMsg();
                    if (Common.IFAA_SERVER_SUCCESS.equals(response.getCode())) {
                        result = new IFAAResult(IFAACommon.IFAA_SUCCESS, responseText);
                    } else if (Common.IFAA_FINGER_CHANGE.equals(response.getCode())) {
                        result = new IFAAResult(IFAACommon.IFAA_WRONG_AUTHDATAINDEX, secondRequestJson);
                    } else {
                        result = new IFAAResult(IFAACommon.IFAA_SERVER_ERROR, message);
                    }
                    callback.onResult(result);
                } else {
                    MyLog.error("认证第二次请求服务端返回失败: " + responseText);
                    result = new IFAAResult(IFAACommon.IFAA_SERVER_ERROR, responseText);
                    callback.onResult(result);
                }
            } else {
                responseText = "网络错误: " + responseText;
                MyLog.error("认证第二次请求出错了: " + responseText);
                result = new IFAAResult(IFAACommon.IFAA_NETWORK_ERROR, responseText);
                callback.onResult(result);
            }
        }
    }
}
