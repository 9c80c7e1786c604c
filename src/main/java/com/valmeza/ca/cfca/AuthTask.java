/*
 * Runs one CFCA verification on its own thread. It parses the init JSON, starts an IFAA
 * authentication, fetches a server random from the HKE SDK and posts a first gateway request whose
 * reply comes back through onResponse tagged AUTH_GETREQ. That reply drives local IFAA auth, then
 * HKE server-signature authentication, then business-message signing, and the signature goes out
 * in a second request tagged AUTH_SENDRESP. businessMode is fixed in the constructor from
 * bizMessage and picks the gateway acts and the success payload (contract number or signature).
 * Failures are reported as a CAResult through the callback, and after authInit succeeds most of
 * them end the IFAA session first.
 */
package com.valmeza.ca.cfca;

import android.content.Context;
import android.util.Base64;

import cn.com.lorvatix.sdk.hke.Callback;
import cn.com.lorvatix.sdk.hke.HKEApi;
import cn.com.lorvatix.sdk.hke.HKEException;
import cn.com.lorvatix.sdk.hke.data.AuthenticateInfo;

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
import com.valmeza.ifaa.bean.IFAAGWRequest;
import com.valmeza.ifaa.bean.IFAAGWResponse;
import com.valmeza.ifaa.bean.IFAAInitInfo;
import com.valmeza.ifaa.bean.IFAARequestBaseInfo;
import com.valmeza.ifaa.bean.IFAAResult;
import com.valmeza.ifaa.biz.IFAAAuthentication;
import com.valmeza.ifaa.biz.IFAACallback;
import com.valmeza.ifaa.constants.Common;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

public class AuthTask extends Thread implements ResponseCallback {

    private String authTitle;
    private String authHint;
    private String initInfo;
    private IFAAAuthTypeEnum authType;
    private CACallback callback;
    private Context context;
    /**
     * One PostClient instance is handed to sendAsync for both the first and the second gateway
     * request.
     */
    private PostClient gateway;
    /**
     * Created in run() and used by every later callback to run auth and to end the session, so no
     * response handler can work before run() has reached authInit.
     */
    private IFAAAuthentication authentication;
    private String bizMessage;
    // true: sign a business message; false: electronic seal signing
    private boolean businessMode;
    /**
     * Set only in business mode, inside the signing callback, and read by handleSecondResponse as
     * the success message.
     */
    private String signature;

    /**
     * Runs on the thread that builds the task, not on the worker thread. Mode selection and SDK
     * setup both happen here, before start().
     */
    public AuthTask(Context context, String authTitle, String authHint, String initInfo,
                    IFAAAuthTypeEnum authType, String bizMessage, CACallback callback) {
        this.context = context;
        this.authTitle = authTitle;
        this.authHint = authHint;
        this.initInfo = initInfo;
        this.authType = authType;
        this.callback = callback;
        gateway = new PostClient();
        this.bizMessage = bizMessage;
        // For example, a null or empty bizMessage gives businessMode false (seal signing), and any
        // non-blank text gives true.
        if (StringUtil.isBlank(this.bizMessage)) {
            MyLog.debug("当前是电子签章");
            businessMode = false;
        } else {
            MyLog.debug("当前是业务报文签名");
            businessMode = true;
        }

        // Each new task initializes the HKE SDK again, and this must happen before run() and the
        // callbacks call HKEApi.getInstance().
        HKEApi.initialize(this.context, HkeServiceTypes.HKE_APP_ID, HkeServiceTypes.HKE_APP_SECRET, HkeServiceTypes.productServiceType);
    }

    /**
     * Synchronized only on this task object. The flow continues in SDK and network callbacks after
     * run() has already returned.
     */
    @Override
    public synchronized void run() {
        // Stops before any IFAA or HKE work, so there is no session to end here.
        if (StringUtil.isBlank(initInfo)) {
            CAResult caResult = new CAResult(CACode.CA_CLIENT_ERROR, "mCAInitInfo == null");
            callback.onResult(caResult);
            return;
        }
        final IFAABaseInfo baseInfo = new IFAABaseInfo(context);
        // The init JSON holds the gateway fields (appId, sign, timestamp, transId) and a
        // transPayload string that is itself JSON for a Cfca bean.
        final IFAAInitInfo ifaaInitInfo = IFAAInitInfo.fromJson(initInfo);
        baseInfo.usingDefaultAuthUI(this.authTitle, this.authHint);
        baseInfo.setTransactionID(ifaaInitInfo.getTransId());
        baseInfo.setAuthType(this.authType);
        baseInfo.setTransactionType("CFCA");
        final Cfca cfcaBean = Cfca.fromJson(ifaaInitInfo.getTransPayload());
        // idType decides how the user ID is built below and which HKE overload is used, so a
        // missing value ends the task with CA_CLIENT_ERROR.
        if (cfcaBean.getIdType() == null) {
            MyLog.error("cfcaBean.getIdType() == null");
            CAResult caResult = new CAResult(CACode.CA_CLIENT_ERROR, "cfcaBean.getIdType() == null");
            callback.onResult(caResult);
            return;
        }
        // id type "8" is an enterprise signer
        if ("8".equals(cfcaBean.getIdType())) {
            // The three parts are joined without a separator before hashing. For example "A", "B",
            // "C" hash as "ABC". Java string concatenation turns a null part into the text "null".
            String userId = cfcaBean.getIdNo() + cfcaBean.getTransactorNo() + cfcaBean.getBusPermission();
            // The IFAA user ID is always a SHA-256 hex digest, never the raw ID number.
            baseInfo.setUserID(DigestUtil.sha256Hex(userId));
        } else {
            baseInfo.setUserID(DigestUtil.sha256Hex(cfcaBean.getIdNo()));
        }
        authentication = new IFAAAuthentication(baseInfo);
        // On success the result's msg is not plain text: it is parsed below as the CARequest JSON
        // for the first request.
        final IFAAResult ifaaResult = authentication.authInit();
        // The IFAA code and message are passed through unchanged as the CAResult code and message.
        if (!IFAACommon.IFAA_SUCCESS.equals(ifaaResult.getCode())) {
            MyLog.error("EtasAuthentication authInit failed : " + ifaaResult.getCode()
                    + ", message: " + ifaaResult.getMsg());
            CAResult caResult = new CAResult(ifaaResult.getCode(), ifaaResult.getMsg());
            callback.onResult(caResult);
            return;
        }
        final IFAAGWRequest gwRequest = new IFAAGWRequest();
        // The first gateway act depends on the mode: "cfca/sdkInfo" for a business message,
        // "cfca/authInit" for seal signing.
        if (businessMode) {
            gwRequest.setAct("cfca/sdkInfo");
        } else {
            gwRequest.setAct("cfca/authInit");
        }
        gwRequest.setAppId(ifaaInitInfo.getAppId());
        gwRequest.setSign(ifaaInitInfo.getSign());
        gwRequest.setTimestamp(ifaaInitInfo.getTimestamp());
        // Capacity 2 matches the two transaction entries the gateway expects in extendParams.
        Map<String, String> params = new HashMap<String, String>(2);
        params.put("TRANSACTION_ID", ifaaInitInfo.getTransId());
        params.put("TRANSACTION_PAYLOAD", ifaaInitInfo.getTransPayload());
        gwRequest.setExtendParams(params);

        // Copied into final locals so the anonymous HKE callbacks below can capture them.
        final String idName = cfcaBean.getIdName();
        final String idType = cfcaBean.getIdType();
        final String idNo = cfcaBean.getIdNo();
        final String phoneNo = cfcaBean.getPhoneNo();
        final String userInfo = cfcaBean.getUserInfo();
        final String transactorType = cfcaBean.getTransactorType();
        final String transactorName = cfcaBean.getTransactorName();
        final String transactorNo = cfcaBean.getTransactorNo();
        final String landLinePhone = cfcaBean.getLandLinePhone();

        final CARequest caRequest = CARequest.fromJson(ifaaResult.getMsg());
        caRequest.setTransType("CFCA");

        // Enterprise signers use the HKE overload that takes an extra JSON string. Personal
        // signers use the overload without it.
        if ("8".equals(cfcaBean.getIdType())) {
            Map<String, Map<String, String>> extendInfo = new HashMap<String, Map<String, String>>();
            Map<String, String> extend = new HashMap<String, String>();
            // A null userInfo is sent as an empty string so the key is always present.
            extend.put("userInfo", (userInfo == null) ? "" : userInfo);
            extendInfo.put("IFAA", extend);
            Map<String, String> enterpriseInfo = new HashMap<String, String>();
            // The operator is transactorNo followed by busPermission, with no separator.
            enterpriseInfo.put("operator", transactorNo + cfcaBean.getBusPermission());
            extendInfo.put("EnterpriseInfo", enterpriseInfo);
            // Produces JSON with two objects: "IFAA" holding userInfo and "EnterpriseInfo" holding
            // operator. HashMap does not fix the key order.
            String extendString = GsonUtil.getAllJson().toJson(extendInfo);
            HKEApi.getInstance().requestHKEServerRandom(idName, idType, idNo, phoneNo, DeviceUtil.getDeviceId(context), extendString, new Callback<String>() {
                @Override
                public void onResult(String random) {
                    MyLog.debug("CFCA 获取随机数成功: " + random);
                    // A fresh Cfca is built from the captured fields plus the server random, so
                    // fields of the parsed payload that are not copied here are not sent.
                    Cfca cfca = new Cfca();
                    cfca.setRandom(random);
                    cfca.setIdName(idName);
                    cfca.setIdType(idType);
                    cfca.setIdNo(idNo);
                    cfca.setPhoneNo(phoneNo);
                    cfca.setTemplateId(cfcaBean.getTemplateId());
                    cfca.setTextValueInfo(cfcaBean.getTextValueInfo());
                    cfca.setPlatSignLocation(cfcaBean.getPlatSignLocation());
                    cfca.setSignerSignLocation(cfcaBean.getSignerSignLocation());
                    cfca.setContractName(cfcaBean.getContractName());
                    cfca.setContractNo(cfcaBean.getContractNo());
                    cfca.setLandLinePhone(landLinePhone);
                    cfca.setTransactorName(transactorName);
                    cfca.setTransactorNo(transactorNo);
                    cfca.setTransactorType(transactorType);
                    cfca.setBusPermission(cfcaBean.getBusPermission());
                    cfca.setSignatory(cfcaBean.getSignatory());
                    cfca.setSealId(cfcaBean.getSealId());
                    if (businessMode) {
                        // Only the digest of the business message is sent, never the message.
                        // SHA-256 gives 32 bytes, which NO_WRAP Base64 turns into 44 characters
                        // with no line breaks.
                        byte[] message = DigestUtil.sha256Bytes(bizMessage);
                        String hash = Base64.encodeToString(message, Base64.NO_WRAP);
                        cfca.setSdkInfoHash(hash);
                    }
                    // CertStore is built from the same baseInfo as the IFAA session. It supplies
                    // the certificate content and serial number sent with the request.
                    CertStore certStore = new CertStore(baseInfo);
                    String cert = certStore.getContent();
                    String certSerialNo = certStore.getSerialNumber();
                    cfca.setSignCert(cert);
                    cfca.setCertSN(certSerialNo);
                    // The body nests three levels. The Cfca JSON becomes a string field of
                    // CARequest, the CARequest JSON becomes the gateway bizContent, and the whole
                    // gateway request is serialized last.
                    String bizContent = cfca.toJson();
                    caRequest.setCfca(bizContent);
                    bizContent = caRequest.toJson();
                    gwRequest.setBizContent(bizContent);
                    bizContent = gwRequest.toJson();
                    MyLog.debug("认证第一次请求（企业）: " + bizContent);
                    // The AUTH_GETREQ tag is what makes onResponse route the reply to
                    // handleAuthResponse.
                    IFAARequestBaseInfo newBaseInfo = new IFAARequestBaseInfo(bizContent, Common.IFAAProcess.AUTH_GETREQ);
                    newBaseInfo.setUrl(PostClient.CA_URL);
                    // The task itself is the ResponseCallback, so the reply re-enters this object
                    // on whatever thread PostClient uses.
                    PostClient.sendAsync(gateway, newBaseInfo, AuthTask.this);
                }

                @Override
                public void onError(HKEException exception) {
                    // The IFAA session was opened by authInit, so it is ended before the random
                    // failure is reported as CA_RANDOM_ERROR.
                    authentication.sendAuthStatusCodeComplete();
                    String msg = "CFCA 获取随机数失败: " + exception.getMessage();
                    MyLog.error(msg);
                    CAResult caResult = new CAResult(CACode.CA_RANDOM_ERROR, msg);
                    callback.onResult(caResult);
                }
            });
        } else {
            // Personal signers take the same path as the enterprise branch without the extra JSON.
            // The request built in the callback is the same apart from the log label.
            HKEApi.getInstance().requestHKEServerRandom(idName, idType, idNo, phoneNo, DeviceUtil.getDeviceId(context), new Callback<String>() {
                @Override
                public void onResult(String random) {
                    MyLog.debug("CFCA 获取随机数成功: " + random);
                    Cfca cfca = new Cfca();
                    cfca.setRandom(random);
                    cfca.setIdName(idName);
                    cfca.setIdType(idType);
                    cfca.setIdNo(idNo);
                    cfca.setPhoneNo(phoneNo);
                    cfca.setTemplateId(cfcaBean.getTemplateId());
                    cfca.setTextValueInfo(cfcaBean.getTextValueInfo());
                    cfca.setPlatSignLocation(cfcaBean.getPlatSignLocation());
                    cfca.setSignerSignLocation(cfcaBean.getSignerSignLocation());
                    cfca.setContractName(cfcaBean.getContractName());
                    cfca.setContractNo(cfcaBean.getContractNo());
                    cfca.setLandLinePhone(landLinePhone);
                    cfca.setTransactorName(transactorName);
                    cfca.setTransactorNo(transactorNo);
                    cfca.setTransactorType(transactorType);
                    cfca.setBusPermission(cfcaBean.getBusPermission());
                    cfca.setSignatory(cfcaBean.getSignatory());
                    cfca.setSealId(cfcaBean.getSealId());
                    if (businessMode) {
                        byte[] message = DigestUtil.sha256Bytes(bizMessage);
                        String hash = Base64.encodeToString(message, Base64.NO_WRAP);
                        cfca.setSdkInfoHash(hash);
                    }
                    CertStore certStore = new CertStore(baseInfo);
                    String cert = certStore.getContent();
                    String certSerialNo = certStore.getSerialNumber();
                    cfca.setSignCert(cert);
                    cfca.setCertSN(certSerialNo);
                    String bizContent = cfca.toJson();
                    caRequest.setCfca(bizContent);
                    bizContent = caRequest.toJson();
                    gwRequest.setBizContent(bizContent);
                    bizContent = gwRequest.toJson();
                    MyLog.debug("认证第一次请求（个人）: " + bizContent);
                    IFAARequestBaseInfo newBaseInfo = new IFAARequestBaseInfo(bizContent, Common.IFAAProcess.AUTH_GETREQ);
                    newBaseInfo.setUrl(PostClient.CA_URL);
                    PostClient.sendAsync(gateway, newBaseInfo, AuthTask.this);
                }

                @Override
                public void onError(HKEException exception) {
                    // Same failure handling as the enterprise branch: end the IFAA session, then
                    // report CA_RANDOM_ERROR.
                    authentication.sendAuthStatusCodeComplete();
                    String msg = "CFCA 获取随机数失败: " + exception.getMessage();
                    MyLog.error(msg);
                    CAResult caResult = new CAResult(CACode.CA_RANDOM_ERROR, msg);
                    callback.onResult(caResult);
                }
            });
        }
    }

    /**
     * Routes by the tag set on the request. The switch has no default, so any other process value
     * is ignored.
     */
    @Override
    public void onResponse(int responseCode, String msg, Common.IFAAProcess process) {
        switch (process) {
            case AUTH_GETREQ:
                handleAuthResponse(responseCode, msg);
                break;
            case AUTH_SENDRESP:
                handleSecondResponse(responseCode, msg);
                break;
        }

    }

    /**
     * Checks run in order: HTTP status, empty body, gateway code, then the code inside bizContent.
     * The first failure ends the IFAA session and reports the error, and the later steps never
     * run.
     */
    private void handleAuthResponse(int responseCode, String info) {
        if (HttpURLConnection.HTTP_OK != responseCode) {
            String msg = "认证网络错误: " + info;
            authentication.sendAuthStatusCodeComplete();
            MyLog.error("认证第一次请求出错了: " + msg);
            CAResult caResult = new CAResult(CACode.CA_NETWORK_ERROR, msg);
            callback.onResult(caResult);
            return;
        }
        if (StringUtil.isBlank(info)) {
            authentication.sendAuthStatusCodeComplete();
            MyLog.error("认证第一次请求出错了: " + "info == null");
            CAResult caResult = new CAResult(CACode.CA_SERVER_ERROR, "info == null");
            callback.onResult(caResult);
            return;
        }
        MyLog.debug("认证第一次返回的报文: " + info);
        final IFAAGWResponse gwResponse = IFAAGWResponse.fromJson(info);
        // A non-success gateway code reports the whole raw reply as the CAResult message.
        if (!Common.IFAA_SERVER_SUCCESS.equals(gwResponse.getCode())) {
            authentication.sendAuthStatusCodeComplete();
            MyLog.error("认证第一次请求服务端返回失败: " + info);
            CAResult caResult = new CAResult(CACode.CA_SERVER_ERROR, info);
            callback.onResult(caResult);
            return;
        }
        // bizContent is parsed here for its code and fields, and the same raw string is then
        // handed to IFAA auth.
        String bizContent = gwResponse.getBizContent();
        final CAResponse caResponse = CAResponse.fromJson(bizContent);
        if (!Common.IFAA_SERVER_SUCCESS.equals(caResponse.getCode())) {
            authentication.sendAuthStatusCodeComplete();
            MyLog.error("bizContent 返回出错: code: " + caResponse.getCode() + ",message: " + caResponse.getMsg());
            CAResult caResult = new CAResult(CACode.CA_SERVER_ERROR, info);
            callback.onResult(caResult);
            return;
        }
        // Status updates are ignored; only the final IFAA result moves the flow on.
        authentication.auth(bizContent, new IFAACallback() {
            @Override
            public void onStatus(AuthStatusCode authStatusCode) {
            }

            @Override
            public void onResult(final IFAAResult ifaaResult) {
                if (IFAACommon.IFAA_SUCCESS.equals(ifaaResult.getCode())) {
                    // The randomSign from the first reply feeds HKE server-signature
                    // authentication, and only its success leads to signing.
                    final String random = caResponse.getRandomSign();
                    HKEApi.getInstance().authenticateWithServerSignature(random, new Callback<AuthenticateInfo>() {
                        @Override
                        public void onResult(AuthenticateInfo info) {
                            MyLog.debug("CFCA本地身份认证成功");
                            // eleData and eleDataSign from the first reply are signed by the HKE
                            // SDK, and the resulting attrSign is what the second request carries.
                            final String eleData = caResponse.getEleData();
                            final String eleDataSign = caResponse.getEleDataSign();
                            HKEApi.getInstance().signMessageWithBusinessMessage(eleData, eleDataSign, new Callback<String>() {
                                @Override
                                public void onResult(String attrSign) {
                                    MyLog.debug("CFCA业务签名成功");
                                    // The init JSON is parsed again from the field because the
                                    // locals of run() are out of scope here. The local name hides
                                    // the field, hence AuthTask.this.
                                    final IFAAInitInfo initInfo = IFAAInitInfo.fromJson(AuthTask.this.initInfo);
                                    final IFAAGWRequest request = new IFAAGWRequest();
                                    request.setAppId(initInfo.getAppId());
                                    request.setSign(initInfo.getSign());
                                    request.setTimestamp(initInfo.getTimestamp());
                                    Map<String, String> params = new HashMap<String, String>(2);
                                    params.put("TRANSACTION_ID", initInfo.getTransId());
                                    params.put("TRANSACTION_PAYLOAD", initInfo.getTransPayload());
                                    request.setExtendParams(params);
                                    // Seal mode posts "cfca/auth" with a full Cfca rebuilt from
                                    // the payload. Its CARequest base comes from the IFAA auth
                                    // result, not from authInit.
                                    if (!businessMode) {
                                        request.setAct("cfca/auth");
                                        CARequest caRequest = CARequest.fromJson(ifaaResult.getMsg());
                                        caRequest.setTransType("CFCA");
                                        Cfca cfcaBean = Cfca.fromJson(initInfo.getTransPayload());
                                        String idName = cfcaBean.getIdName();
                                        String idType = cfcaBean.getIdType();
                                        String idNo = cfcaBean.getIdNo();
                                        String phoneNo = cfcaBean.getPhoneNo();
                                        String contractNo = cfcaBean.getContractNo();
                                        Cfca newCfca = new Cfca();
                                        // attrSign is sent twice, as the random and as
                                        // signatureOfAttr.
                                        newCfca.setRandom(attrSign);
                                        newCfca.setIdName(idName);
                                        newCfca.setIdType(idType);
                                        newCfca.setIdNo(idNo);
                                        newCfca.setPhoneNo(phoneNo);
                                        newCfca.setSignatureOfAttr(attrSign);
                                        newCfca.setContractNo(contractNo);
                                        newCfca.setTemplateId(cfcaBean.getTemplateId());
                                        newCfca.setTextValueInfo(cfcaBean.getTextValueInfo());
                                        newCfca.setPlatSignLocation(cfcaBean.getPlatSignLocation());
                                        newCfca.setSignerSignLocation(cfcaBean.getSignerSignLocation());
                                        newCfca.setContractName(cfcaBean.getContractName());
                                        newCfca.setLandLinePhone(cfcaBean.getLandLinePhone());
                                        newCfca.setTransactorName(cfcaBean.getTransactorName());
                                        newCfca.setTransactorNo(cfcaBean.getTransactorNo());
                                        newCfca.setTransactorType(cfcaBean.getTransactorType());
                                        // contractNo was already set from the payload above. This
                                        // second call wins, so the server's contract number from
                                        // the first reply is what gets sent.
                                        newCfca.setContractNo(caResponse.getContractNo());
                                        newCfca.setBusPermission(cfcaBean.getBusPermission());
                                        newCfca.setSealId(cfcaBean.getSealId());
                                        String bizContent = newCfca.toJson();
                                        caRequest.setCfca(bizContent);
                                        request.setBizContent(caRequest.toJson());
                                    } else {
                                        // Business mode posts "cfca/saveSignData" with only the
                                        // logId from the first reply and the signature, and keeps
                                        // the signature for the success result.
                                        request.setAct("cfca/saveSignData");
                                        AuthTask.this.signature = attrSign;
                                        MyLog.debug("signature: " + attrSign);
                                        String logId = caResponse.getLogId();
                                        CARequest caRequest = new CARequest();
                                        caRequest.setLogId(logId);
                                        caRequest.setSignData(attrSign);
                                        request.setBizContent(caRequest.toJson());
                                    }
                                    String content = request.toJson();
                                    MyLog.debug("第二次请求: " + content);
                                    // The AUTH_SENDRESP tag routes the reply to
                                    // handleSecondResponse.
                                    IFAARequestBaseInfo newBaseInfo = new IFAARequestBaseInfo(content, Common.IFAAProcess.AUTH_SENDRESP);
                                    newBaseInfo.setUrl(PostClient.CA_URL);
                                    PostClient.sendAsync(gateway, newBaseInfo, AuthTask.this);
                                }

                                @Override
                                public void onError(HKEException exception) {
                                    // A signing failure ends the IFAA session and reports
                                    // CA_CERTIFICATESIGNATURE_ERROR with a fixed message rather
                                    // than the exception text.
                                    authentication.sendAuthStatusCodeComplete();
                                    MyLog.error("CFCA业务签名失败");
                                    CAResult caResult = new CAResult(CACode.CA_CERTIFICATESIGNATURE_ERROR, "CFCA业务签名失败");
                                    callback.onResult(caResult);
                                    MyLog.error("CFCA业务签名失败");
                                }
                            });
                        }

                        @Override
                        public void onError(HKEException exception) {
                            // Failure of HKE server-signature authentication is reported as
                            // CA_AUTHENTICATION_ERROR with the exception message.
                            authentication.sendAuthStatusCodeComplete();
                            String msg = "CFCA本地身份认证失败: " + exception.getMessage();
                            MyLog.error(msg);
                            CAResult caResult = new CAResult(CACode.CA_AUTHENTICATION_ERROR, msg);
                            callback.onResult(caResult);
                        }
                    });
                } else {
                    // A failed IFAA auth is reported as CA_CLIENT_ERROR carrying the IFAA message.
                    String msg = ifaaResult.getMsg();
                    MyLog.error("调用SDK EtasAuthentication auth 失败: " + msg);
                    CAResult caResult = new CAResult(CACode.CA_CLIENT_ERROR, msg);
                    callback.onResult(caResult);
                }
            }
        });

    }

    /**
     * The IFAA session is ended first, so every outcome below, success or failure, leaves it
     * closed.
     */
    private void handleSecondResponse(int responseCode, String info) {
        authentication.sendAuthStatusCodeComplete();
        // The checks follow the same order as in handleAuthResponse: HTTP status, empty body,
        // gateway code, then the inner code.
        if (HttpURLConnection.HTTP_OK != responseCode) {
            String msg = "网络错误: " + info;
            MyLog.error("认证第二次请求出错了: " + msg);
            CAResult caResult = new CAResult(CACode.CA_NETWORK_ERROR, msg);
            callback.onResult(caResult);
            return;
        }
        if (StringUtil.isBlank(info)) {
            MyLog.error("认证第二次请求出错了: " + "info == null");
            CAResult caResult = new CAResult(CACode.CA_SERVER_ERROR, "info == null");
            callback.onResult(caResult);
            return;
        }
        MyLog.debug("认证第二次返回的报文: " + info);
        final IFAAGWResponse gwResponse = IFAAGWResponse.fromJson(info);
        if (!Common.IFAA_SERVER_SUCCESS.equals(gwResponse.getCode())) {
            MyLog.error("认证第二次请求服务端返回失败: " + info);
            CAResult caResult = new CAResult(CACode.CA_SERVER_ERROR, info);
            callback.onResult(caResult);
            return;
        }
        String bizContent = gwResponse.getBizContent();
        final CAResponse caResponse = CAResponse.fromJson(bizContent);
        if (!Common.IFAA_SERVER_SUCCESS.equals(caResponse.getCode())) {
            MyLog.error("bizContent 返回出错: code: " + caResponse.getCode() + ",message: " + caResponse.getMsg());
            CAResult caResult = new CAResult(CACode.CA_SERVER_ERROR, info);
            callback.onResult(caResult);
            return;
        }
        // Seal mode succeeds with the contract number from this second reply. Business mode
        // succeeds with the signature stored during signing, because saveSignData does not return
        // it.
        if (!businessMode) {
            String contractNo = caResponse.getContractNo();
            MyLog.debug("认证成功");
            CAResult caResult = new CAResult(CACode.CA_SUCCESS, contractNo);
            callback.onResult(caResult);
        } else {
            CAResult caResult = new CAResult(CACode.CA_SUCCESS, signature);
            callback.onResult(caResult);
        }
    }
}
