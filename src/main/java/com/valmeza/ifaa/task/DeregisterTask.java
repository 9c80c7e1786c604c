/*
 * Runs the first deregistration exchange on its own thread. run turns the SDK init JSON into
 * transaction info, builds the deregistration message with an IfaaRegistrar, wraps it in a gateway
 * request and posts it in the background with this object as the ResponseHandler. handleResponse
 * then checks the HTTP status and the gateway code; on success it gives the business content to
 * the same registrar for the second step. Every outcome reaches the caller through the one
 * IFAACallback, and a blank payload is reported from the constructor before the thread starts.
 */
package com.valmeza.ifaa.task;

import com.valmeza.core.utils.MyLog;
import com.valmeza.core.utils.StringUtil;
import com.valmeza.ifaa.AuthStatusCode;
import com.valmeza.ifaa.IFAABaseInfo;
import com.valmeza.ifaa.IFAACommon;
import com.valmeza.ifaa.auth.IfaaRegistrar;
import com.valmeza.ifaa.bean.IFAAGWRequest;
import com.valmeza.ifaa.bean.IFAAGWResponse;
import com.valmeza.ifaa.bean.IFAAInitInfo;
import com.valmeza.ifaa.bean.IFAARequestBaseInfo;
import com.valmeza.ifaa.bean.IFAAResult;
import com.valmeza.ifaa.biz.IFAACallback;
import com.valmeza.ifaa.constants.Common;
import com.valmeza.ifaa.utils.request.HttpPoster;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

/**
 * 注销第一次交互，里面包括请求和解析服务端响应包
 *
 */
public class DeregisterTask extends Thread implements ResponseHandler {
    private IFAACallback callback;
    private HttpPoster requestSender;
    /**
     * Created in run and read again in handleResponse, which acts on the reply to the request that
     * run posts after building it.
     */
    private IfaaRegistrar deregisterHelper;
    private IFAARequestBaseInfo requestInfo;
    private String initInfoJson;
    private IFAABaseInfo baseInfo;

    public DeregisterTask(String initInfoJson, IFAABaseInfo ifaaBaseInfo, IFAACallback callback) {
        this.baseInfo = ifaaBaseInfo;
        this.callback = callback;
        this.initInfoJson = initInfoJson;
        // The field has no initializer, so this check always creates a new poster for each task.
        if (StringUtil.isNull(requestSender)) {
            requestSender = new HttpPoster();
        }
        // 载荷为空则报错
        if (StringUtil.isBlank(initInfoJson)) {
            // This callback fires on the constructing thread, not the task thread, and the
            // constructor still returns normally.
            callback.onResult(new IFAAResult(IFAACommon.IFAA_CLIENT_ERROR, "IFAAInitInfoJson == null"));
        }
    }

    @Override
    public synchronized void run() {
        if (StringUtil.isBlank(initInfoJson)) {
            return; // already answered "8" by the constructor
        }
        // 解析SDK初始化返回的报文，进行安全模块的初始化
        IFAAInitInfo initInfo = IFAAInitInfo.fromJson(initInfoJson);
        // The transaction ID and payload go onto the shared base info before the registrar is
        // built from it, so the caller's object is changed too.
        baseInfo.setTransactionID(initInfo.getTransId());
        baseInfo.setTransactionPayload(initInfo.getTransPayload());
        deregisterHelper = new IfaaRegistrar(baseInfo);

        // 生成报文
        IFAAResult bean = deregisterHelper.getDeregisterRequest();
        // 报文生成成功，请求服务端
        if (IFAACommon.IFAA_SUCCESS.equals(bean.getCode())) {
            String data = bean.getMsg();

            // 填充报文
            IFAAGWRequest ifaaGw = new IFAAGWRequest();
            ifaaGw.setAct("ifaa/unreg");
            ifaaGw.setAppId(initInfo.getAppId());
            ifaaGw.setSign(initInfo.getSign());
            ifaaGw.setTimestamp(initInfo.getTimestamp());
            Map<String, String> map = new HashMap<String, String>(2);
            map.put("TRANSACTION_ID", initInfo.getTransId());
            map.put("TRANSACTION_PAYLOAD", initInfo.getTransPayload());
            ifaaGw.setExtendParams(map);
            ifaaGw.setBizContent(data);

            String jsonData = ifaaGw.toJson();
            MyLog.error("注销第一次请求: " + jsonData);

            // 发送请求
            requestInfo = new IFAARequestBaseInfo(jsonData, Common.IFAAProcess.DEREG_REQ);
            // handleResponse acts only on the DEREG_REQ tag set here.
            HttpPoster.sendInBackground(requestSender, requestInfo, this);
        } else {
            // 报文生成失败，交给回调
            callback.onResult(bean);
        }
    }

    @Override
    public void handleResponse(int responseCode, String responseString, Common.IFAAProcess process) {
        // A reply with any other process tag is ignored without calling back.
        if (process == Common.IFAAProcess.DEREG_REQ) {
            MyLog.error("注销第一次返回的报文: " + responseString);
            if (HttpURLConnection.HTTP_OK == responseCode) {
                // 解析服务器返回报文
                IFAAGWResponse ifaaGw = IFAAGWResponse.fromJson(responseString);
                // Success needs both HTTP 200 and the gateway's success code; a 200 with any other
                // code is reported as a server error carrying the raw reply.
                if (Common.IFAA_SERVER_SUCCESS.equals(ifaaGw.getCode())) {
                    // 服务端验证成功，进入第二次交互
                    String bizContent = ifaaGw.getBizContent();
                    // The wrapper forwards final results to the caller but drops status updates
                    // from the second step.
                    this.deregisterHelper.handleServerResponse(bizContent, new IFAACallback() {
                        @Override
                        public void onResult(IFAAResult result) {
                            callback.onResult(result);
                        }

                        @Override
                        public void onStatus(AuthStatusCode result) {
                        }
                    });
                } else {
                    // 数据返回错误，交给回调
                    MyLog.error("注销第一次请求服务端返回失败: " + responseString);
                    IFAAResult result = new IFAAResult(IFAACommon.IFAA_SERVER_ERROR, responseString);
                    callback.onResult(result);
                }
            } else {
                // 网络错误
                String message = "网络错误: " + responseString;
                MyLog.error("注销第一次请求出错了: " + message);
                IFAAResult result = new IFAAResult(IFAACommon.IFAA_NETWORK_ERROR, message);
                callback.onResult(result);
            }
        }
    }

}
