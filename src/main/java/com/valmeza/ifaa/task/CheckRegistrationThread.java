/*
 * Checks registration status with one gateway round trip. The work begins in start(), which copies
 * the init JSON's transaction fields into the shared IFAABaseInfo, gets a payload from
 * RegistrationHandler.startStatusCheck and posts an ifaa/cap request in the background. start()
 * does not call super.start(), so this part runs on the thread that calls start(). handleResponse
 * turns the reply into one onResult call: the handler's parsed result on success, otherwise
 * IFAA_SERVER_ERROR or IFAA_NETWORK_ERROR.
 */
package com.valmeza.ifaa.task;

import com.valmeza.core.utils.MyLog;
import com.valmeza.core.utils.StringUtil;
import com.valmeza.ifaa.IFAABaseInfo;
import com.valmeza.ifaa.IFAACommon;
import com.valmeza.ifaa.auth.RegistrationHandler;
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

/**
 * 检查注册状态响应数据
 */
public class CheckRegistrationThread extends Thread implements ResponseHandler {
    private IFAACallback callback;
    private String initInfoJson;
    private IFAABaseInfo baseInfo;
    private HttpPoster requestSender;
    private RegistrationHandler checkManager;
    private IFAARequestBaseInfo requestInfo;

    public CheckRegistrationThread(String initInfoJson, IFAABaseInfo baseInfo, IFAACallback callback) {
        this.baseInfo = baseInfo;
        this.callback = callback;
        this.initInfoJson = initInfoJson;
        // The field is still null in the constructor, so a new HttpPoster is always created.
        if (StringUtil.isNull(requestSender)) {
            requestSender = new HttpPoster();
        }
        // A blank init JSON is answered synchronously on the constructing thread; start() then
        // returns without sending.
        if (StringUtil.isBlank(initInfoJson)) {
            IFAAResult result = new IFAAResult(IFAACommon.IFAA_CLIENT_ERROR, "IFAAInitInfoJson == null");
            callback.onResult(result);
        }
    }

    @Override
    public synchronized void start() {
        if (StringUtil.isBlank(initInfoJson)) {
            return; // already answered "8" by the constructor
        }
        IFAAInitInfo initInfo = IFAAInitInfo.fromJson(initInfoJson);
        baseInfo.setTransactionID(initInfo.getTransId());
        baseInfo.setTransactionPayload(initInfo.getTransPayload());
        checkManager = new RegistrationHandler(baseInfo);
        // On success the message is the request bizContent; on failure the result goes to the
        // caller as returned and nothing is sent.
        IFAAResult checkResult = checkManager.startStatusCheck();
        if (IFAACommon.IFAA_SUCCESS.equals(checkResult.getCode())) {
            String bizContent = checkResult.getMsg();
            IFAAGWRequest reqBean = new IFAAGWRequest();
            reqBean.setAct("ifaa/cap");
            reqBean.setAppId(initInfo.getAppId());
            reqBean.setSign(initInfo.getSign());
            reqBean.setTimestamp(initInfo.getTimestamp());
            Map<String, String> map = new HashMap<String, String>(2);
            map.put("TRANSACTION_ID", initInfo.getTransId());
            map.put("TRANSACTION_PAYLOAD", initInfo.getTransPayload());
            reqBean.setExtendParams(map);
            reqBean.setBizContent(bizContent);
            String requestJson = reqBean.toJson();
            MyLog.error("检测注册状态第一次请求: " + requestJson);
            // The request is tagged CHECK_REG_STATUS, the only tag handleResponse acts on.
            requestInfo = new IFAARequestBaseInfo(requestJson, Common.IFAAProcess.CHECK_REG_STATUS);
            HttpPoster.sendInBackground(requestSender, requestInfo, this);
        } else {
            callback.onResult(checkResult);
        }
    }

    @Override
    public void run() {
        // Only defers to Thread.run, which does nothing here because no Runnable was given to the
        // constructor.
        super.run();
    }

    @Override
    public void handleResponse(int resultCode, String resultJson, Common.IFAAProcess ifaaProcess) {
        IFAAResult result;
        if (ifaaProcess == Common.IFAAProcess.CHECK_REG_STATUS) {
            MyLog.error("检查注册状态第一次返回的报文: " + resultJson);
            // A non-success HTTP code becomes IFAA_NETWORK_ERROR with a prefixed text; a gateway
            // failure code becomes IFAA_SERVER_ERROR with the raw reply.
            if (Common.ACCESS_SUCCESS == resultCode) {
                IFAAGWResponse responseBean = IFAAGWResponse.fromJson(resultJson);
                if (Common.IFAA_SERVER_SUCCESS.equals(responseBean.getCode())) {
                    String respMsg = responseBean.getBizContent();
                    // RegistrationHandler builds the final result from the gateway bizContent, and
                    // the result is passed on unchanged.
                    result = checkManager.parseServerResponse(respMsg);
                    callback.onResult(result);
                } else {
                    MyLog.error("检查注册状态第一次请求服务端返回失败: " + resultJson);
                    result = new IFAAResult(IFAACommon.IFAA_SERVER_ERROR, resultJson);
                    callback.onResult(result);
                }
            } else {
                resultJson = "检查注册状态网络错误: " + resultJson;
                MyLog.error("检查注册状态第一次请求出错了: " + resultJson);
                result = new IFAAResult(IFAACommon.IFAA_NETWORK_ERROR, resultJson);
                callback.onResult(result);
            }
        }
    }
}
