/*
 * Sends a fingerprint update on its own thread. run reuses the gateway request parsed from authMsg
 * as its envelope, sets the action to ifaa/add and posts it in the background with this object as
 * handler. handleResponse checks three levels in turn (the HTTP status, the gateway code and the
 * code inside the business content) and reports one result to the callback. A blank authMsg is
 * answered from the constructor, and run then does nothing.
 */
package com.valmeza.ifaa.task;

import com.valmeza.core.utils.MyLog;
import com.valmeza.core.utils.StringUtil;
import com.valmeza.ifaa.IFAABaseInfo;
import com.valmeza.ifaa.IFAACommon;
import com.valmeza.ifaa.bean.IFAAGWRequest;
import com.valmeza.ifaa.bean.IFAAGWResponse;
import com.valmeza.ifaa.bean.IFAARequestBaseInfo;
import com.valmeza.ifaa.bean.IFAAResponse;
import com.valmeza.ifaa.bean.IFAAResult;
import com.valmeza.ifaa.biz.IFAACallback;
import com.valmeza.ifaa.constants.Common;
import com.valmeza.ifaa.utils.request.HttpPoster;

import java.net.HttpURLConnection;

/**
 * 更新指位请求，里面包括请求和解析服务端响应包
 *
 */
public class UpdateFingerprintTask extends Thread implements ResponseHandler {
    private String authMsg;
    private HttpPoster requestSender;
    private IFAARequestBaseInfo requestInfo;
    private IFAACallback callback;
    private IFAABaseInfo baseInfo;

    public UpdateFingerprintTask(String authMsg, IFAABaseInfo ifaaBaseInfo, IFAACallback callback) {
        this.baseInfo = ifaaBaseInfo;
        this.callback = callback;
        this.authMsg = authMsg;
        if (StringUtil.isNull(requestSender)) {
            requestSender = new HttpPoster();
        }
        // 载荷为空则报错
        if (StringUtil.isBlank(authMsg)) {
            // This is reported on the constructing thread, and the task object is still created.
            callback.onResult(new IFAAResult(IFAACommon.IFAA_CLIENT_ERROR, "authMsg == null"));
        }
    }

    @Override
    public synchronized void run() {
        if (StringUtil.isBlank(authMsg)) {
            return; // already answered "8" by the constructor
        }
        // 填充报文
        IFAAGWRequest bean = IFAAGWRequest.fromJson(authMsg);
        // The envelope parsed from authMsg is reused. Only the action and the business content are
        // replaced, and the content comes from baseInfo when its authentication ran on it.
        bean.setAct("ifaa/add");
        if (baseInfo.getAuthMsg() != null) {
            bean.setBizContent(baseInfo.getAuthMsg());
        }

        String jsonData = bean.toJson();
        MyLog.error("更新指位第一次请求: " + jsonData);

        requestInfo = new IFAARequestBaseInfo(jsonData, Common.IFAAProcess.MUITLFINGERS_AUTH_SENDRESP);
        // Sets the same URL the request info already starts with.
        requestInfo.setUrl(Common.IFAA_URL);
        HttpPoster.sendInBackground(requestSender, requestInfo, this);
    }

    @Override
    public void handleResponse(int responseCode, String responseString, Common.IFAAProcess process) {
        // Replies tagged with any other process are ignored.
        if (process == Common.IFAAProcess.MUITLFINGERS_AUTH_SENDRESP) {
            MyLog.error("更新指位第一次返回的报文: " + responseString);
            if (HttpURLConnection.HTTP_OK == responseCode) {
                // 解析服务器返回报文
                IFAAGWResponse ifaaGw = IFAAGWResponse.fromJson(responseString);
                if (Common.IFAA_SERVER_SUCCESS.equals(ifaaGw.getCode())) {
                    // The business content is parsed a second time, as a response with its own
                    // code and message.
                    IFAAResponse bean = IFAAResponse.fromJson(ifaaGw.getBizContent());
                    String message = bean.getMsg();
                    // 按业务返回码生成结果，交给回调
                    IFAAResult result;
                    if (Common.IFAA_SERVER_SUCCESS.equals(bean.getCode())) {
                        // On success the result carries the whole raw reply, not only the business
                        // content. For example, gateway success with inner success gives
                        // IFAA_SUCCESS plus responseString, while gateway success with inner
                        // failure gives IFAA_SERVER_ERROR with the inner message.
                        result = new IFAAResult(IFAACommon.IFAA_SUCCESS, responseString);
                    } else {
                        result = new IFAAResult(IFAACommon.IFAA_SERVER_ERROR, message);
                    }
                    callback.onResult(result);
                } else {
                    // 数据返回错误，交给回调
                    MyLog.error("更新指位第一次请求服务端返回失败: " + responseString);
                    // A gateway failure reports the raw reply, unlike an inner failure, which
                    // reports only the inner message.
                    IFAAResult result = new IFAAResult(IFAACommon.IFAA_SERVER_ERROR, responseString);
                    callback.onResult(result);
                }
            } else {
                // 网络错误
                String message = "更新指位网络错误: " + responseString;
                MyLog.error("更新指位第一次请求出错了: " + message);
                IFAAResult result = new IFAAResult(IFAACommon.IFAA_NETWORK_ERROR, message);
                callback.onResult(result);
            }
        }
    }
}
