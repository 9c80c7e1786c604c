/*
 * Runs two-leg registration against the gateway. run() copies the init JSON's transaction ID and
 * payload into the shared IFAABaseInfo, asks IfaaAuthFlow.buildRegisterRequest for a payload and
 * posts ifaa/regInit in the background. The first reply's bizContent goes to
 * processRegisterResponse, and its success message is posted as ifaa/reg. The second reply goes to
 * processTokenResponse, whose result is the final answer. Status updates pass straight to the
 * caller's callback, and each failure branch ends with exactly one onResult call.
 */
package com.valmeza.ifaa.task;

import com.valmeza.core.utils.MyLog;
import com.valmeza.core.utils.StringUtil;
import com.valmeza.ifaa.AuthStatusCode;
import com.valmeza.ifaa.IFAABaseInfo;
import com.valmeza.ifaa.IFAACommon;
import com.valmeza.ifaa.auth.IfaaAuthFlow;
import com.valmeza.ifaa.bean.IFAAGWRequest;
import com.valmeza.ifaa.bean.IFAAGWResponse;
import com.valmeza.ifaa.bean.IFAAInitInfo;
import com.valmeza.ifaa.bean.IFAARequestBaseInfo;
import com.valmeza.ifaa.bean.IFAAResult;
import com.valmeza.ifaa.biz.IFAACallback;
import com.valmeza.ifaa.constants.Common;
import com.valmeza.ifaa.utils.request.HttpPoster;

import java.util.HashMap;
import java.util.Map;

public class RegisterThread extends Thread implements ResponseHandler {
    private IFAACallback callback;
    private String initInfoJson;
    private IFAABaseInfo baseInfo;
    /**
     * Built in run() and used by both response legs, so run() must have reached the send before a
     * reply is handled.
     */
    private IfaaAuthFlow regManager;
    private HttpPoster requestSender;
    private IFAARequestBaseInfo requestInfo;

    public RegisterThread(String initInfoJson, IFAABaseInfo baseInfo, IFAACallback callback) {
        this.baseInfo = baseInfo;
        this.callback = callback;
        this.initInfoJson = initInfoJson;
        // The field is still null in the constructor, so a new HttpPoster is always created.
        if (StringUtil.isNull(requestSender)) {
            requestSender = new HttpPoster();
        }
        // A blank init JSON is answered synchronously on the constructing thread; run() then
        // returns without sending.
        if (StringUtil.isBlank(initInfoJson)) {
            IFAAResult result = new IFAAResult(IFAACommon.IFAA_CLIENT_ERROR, "IFAAInitInfoJson == null");
            callback.onResult(result);
        }
    }

    @Override
    public synchronized void run() {
        if (StringUtil.isBlank(initInfoJson)) {
            return; // already answered "8" by the constructor
        }
        IFAAInitInfo initInfo = IFAAInitInfo.fromJson(initInfoJson);
        // The transaction fields must be on baseInfo before IfaaAuthFlow is built from it.
        baseInfo.setTransactionID(initInfo.getTransId());
        baseInfo.setTransactionPayload(initInfo.getTransPayload());
        regManager = new IfaaAuthFlow(baseInfo);
        // On success the message is the ifaa/regInit bizContent; on failure the result goes to the
        // caller unchanged.
        IFAAResult checkResult = regManager.buildRegisterRequest();
        if (IFAACommon.IFAA_SUCCESS.equals(checkResult.getCode())) {
            String bizContent = checkResult.getMsg();
            IFAAGWRequest reqBean = new IFAAGWRequest();
            reqBean.setAct("ifaa/regInit");
            reqBean.setAppId(initInfo.getAppId());
            reqBean.setSign(initInfo.getSign());
            reqBean.setTimestamp(initInfo.getTimestamp());
            Map<String, String> map = new HashMap<String, String>(2);
            map.put("TRANSACTION_ID", initInfo.getTransId());
            map.put("TRANSACTION_PAYLOAD", initInfo.getTransPayload());
            reqBean.setExtendParams(map);
            reqBean.setBizContent(bizContent);
            String requestJson = reqBean.toJson();
            MyLog.error("第一次请求: " + requestJson);
            requestInfo = new IFAARequestBaseInfo(requestJson, Common.IFAAProcess.REG_GETREQ);
            // The request is tagged REG_GETREQ, which selects the first-leg branch when the reply
            // is handled.
            HttpPoster.sendInBackground(requestSender, requestInfo, this);
        } else {
            callback.onResult(checkResult);
        }
    }

    // 回调
    @Override
    public void handleResponse(int resultCode, String resultJson, Common.IFAAProcess ifaaProcess) {
        IFAAResult result;
        if (ifaaProcess == Common.IFAAProcess.REG_GETREQ) {
            MyLog.error("注册第一次返回的报文: " + resultJson);
            // A non-success HTTP code becomes IFAA_NETWORK_ERROR with a prefixed text; a gateway
            // failure code becomes IFAA_SERVER_ERROR with the raw reply.
            if (Common.ACCESS_SUCCESS == resultCode) {
                IFAAGWResponse responseBean = IFAAGWResponse.fromJson(resultJson);
                if (Common.IFAA_SERVER_SUCCESS.equals(responseBean.getCode())) {
                    String bizContent = responseBean.getBizContent();
                    // The flow handles the server's bizContent and answers through this callback;
                    // only a success message is forwarded as the second request.
                    regManager.processRegisterResponse(bizContent, new IFAACallback() {
                        @Override
                        public void onStatus(AuthStatusCode code) {
                            callback.onStatus(code);
                        }

                        @Override
                        public void onResult(IFAAResult result) {
                            if (IFAACommon.IFAA_SUCCESS.equals(result.getCode())) {
                                String bizContent = result.getMsg();
                                // The kept init JSON is parsed again because the initInfo from
                                // run() was a local variable.
                                IFAAInitInfo initInfo = IFAAInitInfo.fromJson(initInfoJson);
                                IFAAGWRequest reqBean = new IFAAGWRequest();
                                reqBean.setAct("ifaa/reg");
                                reqBean.setAppId(initInfo.getAppId());
                                reqBean.setSign(initInfo.getSign());
                                reqBean.setTimestamp(initInfo.getTimestamp());
                                Map<String, String> map = new HashMap<String, String>(2);
                                map.put("TRANSACTION_ID", initInfo.getTransId());
                                map.put("TRANSACTION_PAYLOAD", initInfo.getTransPayload());
                                reqBean.setExtendParams(map);
                                reqBean.setBizContent(bizContent);
                                String requestJson = reqBean.toJson();
                                MyLog.error("第二次请求: " + requestJson);
                                requestInfo = new IFAARequestBaseInfo(requestJson, Common.IFAAProcess.REG_SENDRESP);
                                // RegisterThread.this is needed because inside the anonymous
                                // callback, this refers to the callback.
                                HttpPoster.sendInBackground(requestSender, requestInfo, RegisterThread.this);
                            } else {
                                MyLog.debug("调用SDK register 失败: " + result.getMsg());
                                callback.onResult(result);
                            }
                        }
                    });
                } else {
                    MyLog.error("注册第一次请求服务端返回失败: " + resultJson);
                    result = new IFAAResult(IFAACommon.IFAA_SERVER_ERROR, resultJson);
                    callback.onResult(result);
                }
            } else {
                resultJson = "注册网络错误: " + resultJson;
                MyLog.error("注册第一次请求出错了: " + resultJson);
                result = new IFAAResult(IFAACommon.IFAA_NETWORK_ERROR, resultJson);
                callback.onResult(result);
            }
        } else if (ifaaProcess == Common.IFAAProcess.REG_SENDRESP) {
            MyLog.error("注册第二次返回的报文: " + resultJson);
            if (Common.ACCESS_SUCCESS == resultCode) {
                IFAAGWResponse responseBean = IFAAGWResponse.fromJson(resultJson);
                if (Common.IFAA_SERVER_SUCCESS.equals(responseBean.getCode())) {
                    String bizContent = responseBean.getBizContent();
                    // On gateway success the flow's token result is the final answer and is passed
                    // on unchanged.
                    result = regManager.processTokenResponse(bizContent);
                    callback.onResult(result);
                } else {
                    MyLog.error("注册第二次请求服务端返回失败: " + resultJson);
                    // Both second-leg failures call notifyAuthComplete on the flow before
                    // reporting; first-leg failures do not.
                    regManager.notifyAuthComplete();
                    result = new IFAAResult(IFAACommon.IFAA_SERVER_ERROR, resultJson);
                    callback.onResult(result);
                }
            } else {
                resultJson = "网络错误: " + resultJson;
                MyLog.error("注册第二次请求出错了: " + resultJson);
                regManager.notifyAuthComplete();
                result = new IFAAResult(IFAACommon.IFAA_NETWORK_ERROR, resultJson);
                callback.onResult(result);
            }
        }
    }
}
