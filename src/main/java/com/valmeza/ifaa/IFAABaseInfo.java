/*
 * Carries the per-flow parameters passed to every biometric task: context, auth type, transaction
 * and user ids, payload, message, prompt titles and version strings, plus an Authenticator created
 * lazily for the chosen type. getAuthenticator never returns null. When IfaaApi has no
 * authenticator for the type, it caches an inert stub whose methods do nothing or return false,
 * null or 0. showPowerByIfaaTv and useFaceAuthAtReg are static, so their instance setters change
 * the value for every instance in the process.
 */
package com.valmeza.ifaa;

import android.content.Context;

import com.valmeza.core.utils.MyLog;
import com.zenletra.sdk.api.IfaaApi;
import com.zenletra.sdk.b.AuthenticatorInfo;
import com.zenletra.sdk.b.OperationCallback;
import com.zenletra.sdk.b.Authenticator;

public class IFAABaseInfo {
    /**
     * These seed ifaaVersion and requestVersion, which have getters but no setters, so every
     * instance reports these values.
     */
    private final static String IFAA_VERSION = "2.0";
    private final static String REQUEST_VERSION = "2.0.0";

    /**
     * Static despite the instance getter and setter near the end of the class, so setting it
     * through one instance changes it for all of them; useFaceAuthAtReg below works the same way.
     */
    public static Boolean showPowerByIfaaTv = true;

    public static boolean useFaceAuthAtReg = true;

    /**
     * The constructor keeps the context exactly as passed, while setContext stores its application
     * context instead.
     */
    private Context context;

    /**
     * 获取ifaa流程版本号
     */
    private String ifaaVersion = IFAA_VERSION;
    /**
     * 获取请求版本号
     */
    private String requestVersion = REQUEST_VERSION;
    /**
     * 认证类型
     *  AUTHTYPE_FINGERPRINT( 1), AUTHTYPE_IRIS( 1<<1), AUTHTYPE_FACE(1<<2),
     */
    private IFAAAuthTypeEnum authType= IFAAAuthTypeEnum.AUTHTYPE_FINGERPRINT;
    /**
     * 事务id
     * (例如：用户登入事务、注册事务、交易事务等)
     */
    private String transactionID;
    /**
     * 标识符
     * (用户标识符)
     */
    private String userID;
    /**
     * Created lazily on the first getAuthenticator call for the authType current at that moment. A
     * later setAuthType with another type drops it, so the next call creates one for that type.
     */
    private Authenticator authenticator = null;

    /**
     * 交易类型
     * 默认为 IFAA
     */
    private String transactionType = "IFAA";

    /**
     * 确认交易信息
     */
    private String transactionPayload;

    /**
     * 认证信息
     */
    private String authMsg;

    /**
     * reasonTitle and fallbackTitle can only be set together, through usingDefaultAuthUI, because
     * their setters are private.
     */
    private String reasonTitle = null;

    private String fallbackTitle = null;

    private boolean usingDefaultAuthUI = false;

    public boolean getUsingDefaultAuthUI() {
        return usingDefaultAuthUI;
    }

    public void setUsingDefaultAuthUI(boolean usingDefaultAuthUI) {
        this.usingDefaultAuthUI = usingDefaultAuthUI;
    }

    public String getReasionTitle() {
        return this.reasonTitle;
    }

    private void setReasionTitle(String reasonTitle) {
        this.reasonTitle = reasonTitle;
    }

    public String getFallbackTitle() {
        return this.fallbackTitle;
    }

    private void setFallbackTitle(String fallbackTitle) {
        this.fallbackTitle = fallbackTitle;
    }

    /**
     * Stores both titles as passed, nulls included, and turns the flag on; a later
     * setUsingDefaultAuthUI(false) turns the flag off but keeps the titles.
     */
    public void usingDefaultAuthUI(String reasonTitle, String fallbackTitle) {
        setReasionTitle(reasonTitle);
        setFallbackTitle(fallbackTitle);
        setUsingDefaultAuthUI(true);
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context.getApplicationContext();
    }

    public IFAABaseInfo(Context context){
        this.context=context;
        // MyLog.init runs for every new instance, with the context as passed.
        MyLog.init(context);
    }

    public IFAAAuthTypeEnum getAuthType() {
        return authType;
    }

    public void setAuthType(IFAAAuthTypeEnum authType) {
        if (this.authType != authType) {
            authenticator = null;
        }
        this.authType = authType;
    }

    public Authenticator getAuthenticator() {
        if (authenticator == null) {
            // The lookup uses the stored context and the package name that IFAAManager reports for
            // it.
            authenticator = IfaaApi.getAuthenticator(context,authType.getValue(), IFAAManager.getPackageName(context));
            if(authenticator==null){
                // The stub is cached like a real authenticator, so IfaaApi is not asked again
                // until setAuthType switches to a different type. Callers get isEnrolled and
                // isSupported false, null from getDeviceId and getInfo, 0 from getVersion and
                // checkStatus, and no-ops elsewhere.
                authenticator=new Authenticator() {

                    @Override
                    public boolean isEnrolled() {
                        return false;
                    }

                    @Override
                    public String getDeviceId() {
                        return null;
                    }

                    @Override
                    public void startEnroll() {

                    }

                    @Override
                    public void execute(com.zenletra.sdk.b.a.OperationRequest request, OperationCallback callback) {

                    }

                    @Override
                    public AuthenticatorInfo getInfo() {
                        return null;
                    }

                    @Override
                    public int getVersion(Context context) {
                        return 0;
                    }

                    @Override
                    public boolean isSupported() {
                        return false;
                    }

                    @Override
                    public void cancel() {

                    }

                    @Override
                    public int checkStatus(String token) {
                        return 0;
                    }
                };
            }
        }
        return authenticator;
    }

    public String getTransactionID() {
        return transactionID;
    }

    public void setTransactionID(String transactionID) {
        this.transactionID = transactionID;
    }

    public String getUserID() {
        return userID;
    }

    public void setUserID(String userID) {
        this.userID = userID;
    }



    public String getIfaaVersion() {
        return ifaaVersion;
    }

    public String getRequestVersion() {
        return requestVersion;
    }

    public String getTransactionPayload() {
        return transactionPayload;
    }

    public void setTransactionPayload(String transactionPayload) {
        this.transactionPayload = transactionPayload;
    }

    public String getTransactionType() {
        return transactionType;
    }

    public void setTransactionType(String transactionType) {
        this.transactionType = transactionType;
    }

    public String getAuthMsg() {
        return authMsg;
    }

    public void setAuthMsg(String authMsg) {
        this.authMsg = authMsg;
    }

    public Boolean getShowPowerByIfaaTv() {
        return showPowerByIfaaTv;
    }

    public void setShowPowerByIfaaTv(Boolean showPowerByIfaaTv) {
        IFAABaseInfo.showPowerByIfaaTv = showPowerByIfaaTv;
    }

    public boolean isUseFaceAuthAtReg() {
        return useFaceAuthAtReg;
    }

    public void setUseFaceAuthAtReg(boolean useFaceAuthAtReg) {
        IFAABaseInfo.useFaceAuthAtReg = useFaceAuthAtReg;
    }
}
