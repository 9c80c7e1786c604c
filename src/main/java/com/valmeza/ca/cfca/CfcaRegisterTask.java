/*
 * Registers a user for the "CFCA" transaction type by chaining IFAA registration, the HKE SDK and
 * two gateway round trips. run() initialises IFAARegister and fetches a server random from HKEApi.
 * It then posts the first request, tagged REG_GETREQ. onResponse() routes the first reply to local
 * IFAA registration, HKE authentication with the returned randomSign and certificate download. A
 * second request tagged REG_SENDRESP follows. The second reply saves the certificate in CertStore
 * and completes IFAA registration. State set in run() and in the download step, such as register,
 * certStore, certSerial and certContent, is read by later callbacks, so the steps rely on this
 * order.
 */
package com.valmeza.ca.cfca;

import android.content.Context;

import cn.com.lorvatix.sdk.hke.Callback;
import cn.com.lorvatix.sdk.hke.HKEApi;
import cn.com.lorvatix.sdk.hke.HKEException;
import cn.com.lorvatix.sdk.hke.data.AuthenticateInfo;
import cn.com.lorvatix.sdk.hke.data.CFCACertificate;

import com.valmeza.ca.CACallback;
import com.valmeza.ca.util.CertStore;
import com.valmeza.ca.util.DigestUtil;
import com.valmeza.ca.util.http.PostClient;
import com.valmeza.ca.bean.CARequest;
import com.valmeza.ca.bean.CAResponse;
import com.valmeza.ca.bean.CAResult;
import com.valmeza.ca.bean.Cfca;
import com.valmeza.ca.constants.CACode;
import com.valmeza.ca.constants.HkeServiceTypes;
import com.valmeza.core.data.GsonUtil;
import com.valmeza.core.device.DeviceUtil;
import com.valmeza.core.utils.MyLog;
import com.valmeza.core.utils.StringUtil;
import com.valmeza.ifaa.AuthStatusCode;
import com.valmeza.ifaa.IFAAAuthTypeEnum;
import com.valmeza.ifaa.IFAABaseInfo;
import com.valmeza.ifaa.IFAACommon;
import com.valmeza.ifaa.IFAAManager;
import com.valmeza.ifaa.bean.IFAAGWRequest;
import com.valmeza.ifaa.bean.IFAAGWResponse;
import com.valmeza.ifaa.bean.IFAAInitInfo;
import com.valmeza.ifaa.bean.IFAARequestBaseInfo;
import com.valmeza.ifaa.bean.IFAAResult;
import com.valmeza.ifaa.biz.IFAACallback;
import com.valmeza.ifaa.biz.IFAARegister;
import com.valmeza.ifaa.constants.Common;
import com.valmeza.ifaa.utils.IfaaSharedPreferences;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

/**
 * Runs as its own thread. Once run() has sent the first request, the rest of the flow runs in HKE
 * and HTTP callbacks.
 */
public class CfcaRegisterTask extends Thread implements ResponseCallback {
    private Context context;
    private CACallback callback;
    private String authTitle;
    private String initInfoJson;
    private PostClient requestSender;
    private IFAAAuthTypeEnum authType;
    private CertStore certStore;
    private IFAABaseInfo baseInfo;
    private IFAARegister register;
    /**
     * certSerial and certContent are filled after the certificate download. handleSecondResponse()
     * reads them to persist the certificate and to build the result JSON.
     */
    private String certSerial;
    private String certContent;

    public CfcaRegisterTask(Context context, String authTitle, String initInfoJson, IFAAAuthTypeEnum authType, CACallback callback) {
        this.context = context;
        this.authTitle = authTitle;
        this.initInfoJson = initInfoJson;
        this.authType = authType;
        this.callback = callback;
        // HKEApi is initialised with the app credentials each time a task is built.
        // HKEApi.getInstance() is called afterwards in run() and in later callbacks.
        this.requestSender = new PostClient();
        //HKE SDK初始化
        HKEApi.initialize(context, HkeServiceTypes.HKE_APP_ID, HkeServiceTypes.HKE_APP_SECRET, HkeServiceTypes.productServiceType);
    }

    @Override
    public synchronized void run() {
        // A blank init info ends the task with CA_CLIENT_ERROR before any SDK or network work.
        if (StringUtil.isBlank(initInfoJson)) {
            CAResult caResult = new CAResult(CACode.CA_CLIENT_ERROR, "mCAInitInfo == null");
            callback.onResult(caResult);
        } else {
            baseInfo = new IFAABaseInfo(context);
            //初始化各个基础信息
            IFAAInitInfo initInfo = IFAAInitInfo.fromJson(initInfoJson);
            // The default auth UI shows authTitle with an empty second text.
            baseInfo.usingDefaultAuthUI(authTitle, "");
            baseInfo.setTransactionID(initInfo.getTransId());
            baseInfo.setAuthType(authType);
            baseInfo.setTransactionType("CFCA");
            //CFCA所需的基本信息
            final Cfca cfca = Cfca.fromJson(initInfo.getTransPayload());
            // 法人或个人
            if ("0".equals(cfca.getIdType())) {
                //个人证件号
                baseInfo.setUserID(DigestUtil.sha256Hex(cfca.getIdNo()));
            } else {
                //证件号+办理人号码+营业许可
                baseInfo.setUserID(DigestUtil.sha256Hex(cfca.getIdNo() + cfca.getTransactorNo() + cfca.getBusPermission()));
            }
            // CertStore and IFAARegister share this base info, so the certificate saved at the end
            // is stored under the same user ID.
            certStore = new CertStore(baseInfo);
            register = new IFAARegister(baseInfo);
            IFAAResult ifaaResult = register.regInit();

            // If regInit fails, its code and message go straight to the caller and no random is
            // requested.
            if (!IFAACommon.IFAA_SUCCESS.equals(ifaaResult.getCode())) {
                MyLog.error("EtasRegister regInit failed : " + ifaaResult.getCode() + ", message: " + ifaaResult.getMsg());
                CAResult caResult = new CAResult(ifaaResult.getCode(), ifaaResult.getMsg());
                callback.onResult(caResult);
            } else {
                // request and caRequest are built here but completed only inside the random
                // callback. There the payload holding the random is filled in and the request is
                // sent.
                IFAAGWRequest request = new IFAAGWRequest();
                request.setAct("cfca/regInit");
                request.setAppId(initInfo.getAppId());
                request.setSign(initInfo.getSign());
                request.setTimestamp(initInfo.getTimestamp());
                Map<String, String> extendParams = new HashMap<>(2);
                extendParams.put("TRANSACTION_ID", initInfo.getTransId());
                extendParams.put("TRANSACTION_PAYLOAD", initInfo.getTransPayload());
                request.setExtendParams(extendParams);
                // The success message of regInit() is a JSON CARequest. It becomes the template
                // for the first request's biz content.
                CARequest caRequest = CARequest.fromJson(ifaaResult.getMsg());
                caRequest.setTransType("CFCA");
                final String idName = cfca.getIdName();
                final String idType = cfca.getIdType();
                final String idNo = cfca.getIdNo();
                final String phoneNo = cfca.getPhoneNo();
                final String transactorNo = cfca.getTransactorNo();
            //企业类型需携带附加信息
            if ("8".equals(cfca.getIdType())) {
                String content = "";
                // For idType "8" the random request carries extra JSON of the form
                // {"IFAA":{"userInfo":...},"EnterpriseInfo":{"operator":transactorNo+busPermission}}.
                // A null userInfo is written as an empty string.
                Map<String, Map<String, String>> additionalMsg = new HashMap<>();
                Map<String, String> ifaaMap = new HashMap<>();
                ifaaMap.put("userInfo", cfca.getUserInfo() == null ? "" : cfca.getUserInfo());
                additionalMsg.put("IFAA", ifaaMap);
                Map<String, String> enterPriseMap = new HashMap<>();
                enterPriseMap.put("operator", cfca.getTransactorNo() + cfca.getBusPermission());
                additionalMsg.put("EnterpriseInfo", enterPriseMap);
                if (!additionalMsg.isEmpty()) {
                    content = GsonUtil.getAllJson().toJson(additionalMsg);
                }
                // The server random goes into the payload of the first gateway request. Its reply
                // returns through onResponse tagged REG_GETREQ.
                HKEApi.getInstance().requestHKEServerRandom(idName, idType, idNo, phoneNo, DeviceUtil.getDeviceId(context), content, new Callback<String>() {
                    @Override
                    public void onResult(String random) {
                        MyLog.debug("CFCA 获取随机数成功: " + random);
                        // A new Cfca payload is built rather than reusing the parsed one. It
                        // copies the identity, transactor and permission fields and adds the
                        // random that HKE returned.
                        Cfca caPayload = new Cfca();
                        caPayload.setRandom(random); //random为CFCA服务端生成的随机数
                        caPayload.setIdName(idName);
                        caPayload.setIdNo(idNo);
                        caPayload.setIdType(idType); //个人的时候为0，法人的时候为8
                        caPayload.setPhoneNo(phoneNo);
                        caPayload.setLandLinePhone(cfca.getLandLinePhone());
                        caPayload.setTransactorName(cfca.getTransactorName()); //办理人姓名
                        caPayload.setTransactorNo(transactorNo); //办理人证件号
                        caPayload.setTransactorType(cfca.getTransactorType());
                        caPayload.setBusPermission(cfca.getBusPermission());
                        String cfcaPayload = caPayload.toJson();
                        caRequest.setCfca(cfcaPayload);
                        String bizContent = caRequest.toJson();
                        request.setBizContent(bizContent);
                        String reqJson = request.toJson();
                        MyLog.debug("第一次请求: " + reqJson);
                        // This local baseInfo hides the field of the same name. It only labels the
                        // HTTP request as REG_GETREQ, so onResponse() sends the reply to
                        // handleFirstResponse().
                        IFAARequestBaseInfo baseInfo = new IFAARequestBaseInfo(reqJson, Common.IFAAProcess.REG_GETREQ);
                        baseInfo.setUrl(PostClient.CA_URL);
                        PostClient.sendAsync(requestSender, baseInfo, CfcaRegisterTask.this);
                    }

                    @Override
                    public void onError(HKEException e) {
                        // Each failure after regInit calls sendAuthStatusCodeComplete() before
                        // reporting, so the IFAA side is told the flow has ended. Here the failure
                        // is reported as CA_RANDOM_ERROR.
                        register.sendAuthStatusCodeComplete();
                        String msg = "CFCA 获取随机数失败: " + e.getMessage();
                        MyLog.error(msg);
                        final CAResult caResult = new CAResult(CACode.CA_RANDOM_ERROR, msg);
                        callback.onResult(caResult);
                    }
                });
            } else {
                // Every type other than "8" uses the overload without extra content. The callbacks
                // are the same as in the branch above.
                HKEApi.getInstance().requestHKEServerRandom(idName, idType, idNo, phoneNo, DeviceUtil.getDeviceId(context), new Callback<String>() {
                    @Override
                    public void onResult(String random) {
                        MyLog.debug("CFCA 获取随机数成功: " + random);
                        Cfca caPayload = new Cfca();
                        caPayload.setRandom(random); //random为CFCA服务端生成的随机数
                        caPayload.setIdName(idName);
                        caPayload.setIdNo(idNo);
                        caPayload.setIdType(idType); //个人的时候为0，法人的时候为8
                        caPayload.setPhoneNo(phoneNo);
                        caPayload.setLandLinePhone(cfca.getLandLinePhone());
                        caPayload.setTransactorName(cfca.getTransactorName()); //办理人姓名
                        caPayload.setTransactorNo(transactorNo); //办理人证件号
                        caPayload.setTransactorType(cfca.getTransactorType());
                        caPayload.setBusPermission(cfca.getBusPermission());
                        String cfcaPayload = caPayload.toJson();
                        caRequest.setCfca(cfcaPayload);
                        String bizContent = caRequest.toJson();
                        request.setBizContent(bizContent);
                        String reqJson = request.toJson();
                        MyLog.debug("第一次请求: " + reqJson);
                        IFAARequestBaseInfo baseInfo = new IFAARequestBaseInfo(reqJson, Common.IFAAProcess.REG_GETREQ);
                        baseInfo.setUrl(PostClient.CA_URL);
                        PostClient.sendAsync(requestSender, baseInfo, CfcaRegisterTask.this);
                    }

                    @Override
                    public void onError(HKEException e) {
                        register.sendAuthStatusCodeComplete();
                        String msg = "CFCA 获取随机数失败: " + e.getMessage();
                        MyLog.error(msg);
                        final CAResult caResult = new CAResult(CACode.CA_RANDOM_ERROR, msg);
                        callback.onResult(caResult);
                    }
                });
            }
            }
        }
    }

    @Override
    public void onResponse(int code, String body, Common.IFAAProcess process) {
        // The process tag set on each request decides which handler runs. Any other tag is
        // ignored, and no callback is made.
        switch (process) {
            case REG_GETREQ: {
                handleFirstResponse(code, body);
                break;
            }

            case REG_SENDRESP: {
                handleSecondResponse(code, body);
                break;
            }

            default: {
                break;
            }
        }
    }

    /**
     * Handles the reply to the regInit request. Failures are checked in order: HTTP status, empty
     * body, gateway code, then the code inside bizContent. Only when all pass does the chain of
     * local registration, HKE authentication and certificate download start.
     */
    private void handleFirstResponse(int code, String body) {
        if (HttpURLConnection.HTTP_OK != code) {
            String msg = "注册网络错误: " + body;
            // A non-200 status gives CA_NETWORK_ERROR with the body. The later checks give
            // CA_SERVER_ERROR with the raw body.
            register.sendAuthStatusCodeComplete();
            MyLog.error("注册第一次请求出错了: " + msg);
            CAResult caResult = new CAResult(CACode.CA_NETWORK_ERROR, msg);
            callback.onResult(caResult);
        } else {
            if (StringUtil.isBlank(body)) {
                register.sendAuthStatusCodeComplete();
                MyLog.error("注册第一次请求出错了: info" + " == null");
                CAResult caResult = new CAResult(CACode.CA_SERVER_ERROR, "info" + " == null");
                callback.onResult(caResult);
            } else {
                IFAAGWResponse response = IFAAGWResponse.fromJson(body);
                if (!Common.IFAA_SERVER_SUCCESS.equals(response.getCode())) {
                    register.sendAuthStatusCodeComplete();
                    MyLog.error("注册第一次请求服务端返回失败: " + body);
                    CAResult caResult = new CAResult(CACode.CA_SERVER_ERROR, body);
                    callback.onResult(caResult);
                } else {
                    // bizContent is passed whole to register.register(). caResponse is kept final
                    // so the nested callback can read its randomSign.
                    final String bizContent = response.getBizContent();
                    final CAResponse caResponse = CAResponse.fromJson(bizContent);
                    if (!Common.IFAA_SERVER_SUCCESS.equals(caResponse.getCode())) {
                        register.sendAuthStatusCodeComplete();
                        MyLog.error("bizContent 返回出错: code: " + caResponse.getCode() + ",message: " + caResponse.getMsg());
                        CAResult caResult = new CAResult(CACode.CA_SERVER_ERROR, body);
                        callback.onResult(caResult);
                    } else {
                        //开始注册
                        register.register(bizContent, new IFAACallback() {
                            @Override
                            public void onResult(IFAAResult result) {
                                // Only a successful IFAA registration goes on to HKE. A failed one
                                // is reported as CA_CLIENT_ERROR with the SDK's message.
                                if (IFAACommon.IFAA_SUCCESS.equals(result.getCode())) {
                                    //注册成功，请求HKE本地签名进行身份认证
                                    String randomSign = caResponse.getRandomSign();
                                    // The server-signed random from the first reply is what HKE
                                    // checks when authenticating locally. Certificate download is
                                    // attempted only after that succeeds.
                                    HKEApi.getInstance().authenticateWithServerSignature(randomSign, new Callback<AuthenticateInfo>() {
                                        @Override
                                        public void onResult(AuthenticateInfo info) {
                                            MyLog.debug("CFCA本地身份认证成功");
                                            //下载证书
                                            HKEApi.getInstance().downloadCertificate(new Callback<CFCACertificate>() {
                                                @Override
                                                public void onResult(CFCACertificate certificate) {
                                                    MyLog.debug("证书下载成功");
                                                    // The serial and Base64 content are kept in fields
                                                    // instead of being saved now. They are persisted
                                                    // only after the second reply succeeds.
                                                    certSerial = certificate.getSerialNumber();
                                                    MyLog.debug("证书编号: " + certSerial);
                                                    certContent = certificate.getContentBase64();
                                                    MyLog.debug("证书内容: " + certContent);
                                                    //IFAA第二次请求
                                                    IFAAInitInfo initInfo = IFAAInitInfo.fromJson(initInfoJson);
                                                    // The second request is rebuilt from initInfoJson,
                                                    // because the IFAAInitInfo parsed in run() is local
                                                    // to that method.
                                                    IFAAGWRequest request = new IFAAGWRequest();//发送给服务器的公共json
                                                    request.setAppId(initInfo.getAppId());
                                                    request.setSign(initInfo.getSign());
                                                    request.setTimestamp(initInfo.getTimestamp());
                                                    Map<String, String> extendParams = new HashMap<> (2);
                                                    extendParams.put("TRANSACTION_ID", initInfo.getTransId());
                                                    extendParams.put("TRANSACTION_PAYLOAD", initInfo.getTransPayload());
                                                    request.setExtendParams(extendParams);
                                                    // The biz content template now comes from the
                                                    // message of the successful register() result, not
                                                    // from regInit.
                                                    CARequest caRequest = CARequest.fromJson(result.getMsg());
                                                    caRequest.setTransType("CFCA");
                                                    Cfca cfca = Cfca.fromJson(initInfo.getTransPayload());
                                                    String idType = cfca.getIdType();
                                                    // idType "0" selects "cfca/personReg". Every other
                                                    // idType, including "8", selects "cfca/busReg".
                                                    String act = "";
                                                    if ("0".equals(idType)) {
                                                        // 个人证书
                                                        act = "cfca/personReg";
                                                    } else {
                                                        // 企业证书
                                                        act = "cfca/busReg";
                                                    }
                                                    request.setAct(act);
                                                    Cfca caPayload = new Cfca();//个人或法人都一样
                                                    caPayload.setIdName(cfca.getIdName());
                                                    caPayload.setIdType(cfca.getIdType());//个人的时候为0/法人的时候为8
                                                    caPayload.setIdNo(cfca.getIdNo());
                                                    caPayload.setPhoneNo(cfca.getPhoneNo());
                                                    caPayload.setLandLinePhone(cfca.getLandLinePhone());
                                                    caPayload.setTransactorName(cfca.getTransactorName());//办理人姓名
                                                    caPayload.setTransactorNo(cfca.getTransactorNo());//办理人证件号
                                                    caPayload.setTransactorType(cfca.getTransactorType());
                                                    caPayload.setBusPermission(cfca.getBusPermission());
                                                    // Besides the identity fields sent before, the
                                                    // payload adds the downloaded certificate and its
                                                    // serial for the server to bind.
                                                    caPayload.setSignCert(certContent);
                                                    caPayload.setCertSN(certSerial);
                                                    String cfcaPayload = caPayload.toJson();
                                                    caRequest.setCfca(cfcaPayload);
                                                    String bizContent = caRequest.toJson();
                                                    request.setBizContent(bizContent);
                                                    String reqJson = request.toJson();
                                                    MyLog.debug("第二次请求: " + reqJson);
                                                    // Tagged REG_SENDRESP so that the reply is routed to
                                                    // handleSecondResponse().
                                                    IFAARequestBaseInfo baseInfo = new IFAARequestBaseInfo(reqJson, Common.IFAAProcess.REG_SENDRESP);
                                                    baseInfo.setUrl(PostClient.CA_URL);
                                                    PostClient.sendAsync(requestSender, baseInfo, CfcaRegisterTask.this);
                                                }

                                                @Override
                                                public void onError(HKEException e) {
                                                    // A failed download is reported as
                                                    // CA_DOWNLOADCERTIFICATE_ERROR, and the second
                                                    // request is not sent.
                                                    register.sendAuthStatusCodeComplete();
                                                    String msg = "证书下载失败: " + e.getMessage();
                                                    MyLog.error(msg);
                                                    final CAResult caResult = new CAResult(CACode.CA_DOWNLOADCERTIFICATE_ERROR, msg);
                                                    callback.onResult(caResult);
                                                }
                                            });
                                        }

                                        @Override
                                        public void onError(HKEException e) {
                                            // A failed HKE authentication is reported as
                                            // CA_AUTHENTICATION_ERROR, and no certificate is
                                            // downloaded.
                                            register.sendAuthStatusCodeComplete();
                                            String msg = "CFCA本地身份认证失败: " + e.getMessage();
                                            MyLog.error(msg);
                                            final CAResult caResult = new CAResult(CACode.CA_AUTHENTICATION_ERROR, msg);
                                            callback.onResult(caResult);
                                        }
                                    });
                                } else {
                                    String msg = result.getMsg();
                                    MyLog.error("调用SDK EtasRegister register 失败: " + msg);
                                    CAResult caResult = new CAResult(CACode.CA_CLIENT_ERROR, msg);
                                    callback.onResult(caResult);
                                }
                            }

                            @Override
                            public void onStatus(AuthStatusCode code) {
                                // 注册不需要处理AuthStatusCode
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * Handles the reply to personReg or busReg. This is the last network step, so the IFAA status
     * is completed before any branch is chosen.
     */
    private void handleSecondResponse(int code, String body) {
        register.sendAuthStatusCodeComplete();
        if (HttpURLConnection.HTTP_OK != code) {
            String msg = "网络错误: " + body;
            MyLog.error("注册第二次请求出错了: " + msg);
            CAResult caResult = new CAResult(CACode.CA_NETWORK_ERROR, msg);
            callback.onResult(caResult);
        } else {
            // The failure codes match the first reply: a blank body gives CA_SERVER_ERROR with
            // "info == null", and a failing gateway code gives CA_SERVER_ERROR with the raw body.
            if (StringUtil.isBlank(body)) {
                MyLog.error("注册第二次请求出错了: info" + " == null");
                CAResult caResult = new CAResult(CACode.CA_SERVER_ERROR, "info" + " == null");
                callback.onResult(caResult);
            } else {
                IFAAGWResponse response = IFAAGWResponse.fromJson(body);
                if (!Common.IFAA_SERVER_SUCCESS.equals(response.getCode())) {
                    MyLog.error("注册第二次请求服务端返回失败: " + body);
                    CAResult caResult = new CAResult(CACode.CA_SERVER_ERROR, body);
                    callback.onResult(caResult);
                } else {
                    String bizContent = response.getBizContent();
                    CAResponse caResponse = CAResponse.fromJson(bizContent);
                    // The certificate is saved before regFinish() runs. The deregister task later
                    // reads this serial through a CertStore built from the same user ID.
                    if (Common.IFAA_SERVER_SUCCESS.equals(caResponse.getCode())) {
                        certStore.saveSerialNumber(certSerial);
                        certStore.saveContent(certContent);
                        // regFinish() supplies the result code. The result message is always the
                        // JSON map below, whatever that code is.
                        IFAAResult result = register.regFinish(bizContent);
                        String anxinUserId = caResponse.getAnxinUserId();
                        String certDeadline = caResponse.getCertDeadline();
                        String deviceId = DeviceUtil.getDeviceId(context);
                        // The result JSON has the keys anxinUserId, deviceId, certSN and
                        // certDeadline, taken from the reply, this device and the downloaded
                        // certificate.
                        Map<String, String> res = new HashMap<>(3);
                        res.put("anxinUserId", anxinUserId);
                        res.put("deviceId", deviceId);
                        res.put("certSN", certSerial);
                        res.put("certDeadline", certDeadline);
                        //调用回调
                        String s = GsonUtil.getAllJson().toJson(res);
                        CAResult caResult = new CAResult(result.getCode(), s);
                        callback.onResult(caResult);
                    } else if ("7014".equals(caResponse.getCode())) {
                        // For server code "7014" the caller gets CA_SERVER_ERROR with the body
                        // first. Cleanup then runs after the callback has returned.
                        MyLog.error("注册第二次请求服务端返回失败: " + body);
                        CAResult caResult = new CAResult(CACode.CA_SERVER_ERROR, body);
                        callback.onResult(caResult);
                        // The token from this reply is saved under the same base info before unReg
                        // is called, so the silent deregistration runs under the same base info.
                        new IfaaSharedPreferences(baseInfo).saveIfaaToken(caResponse.getToken());
                        // The result of this deregistration is ignored, and the caller receives no
                        // second callback.
                        new IFAAManager(baseInfo).unReg(initInfoJson, new IFAACallback() {
                            @Override public void onResult(IFAAResult result) {
                                // 静默注销，不用处理
                            }

                            @Override public void onStatus(AuthStatusCode code) {
                                // 注销不需要处理AuthStatusCode
                            }
                        });
                    } else {
                        // Any other bizContent code is logged and returned as CA_SERVER_ERROR with
                        // the raw body, with nothing saved.
                        MyLog.error(body);
                        CAResult caResult = new CAResult(CACode.CA_SERVER_ERROR, body);
                        callback.onResult(caResult);
                    }
                }
            }
        }
    }
}
