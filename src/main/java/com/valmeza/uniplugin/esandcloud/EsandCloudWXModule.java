/*
 * Exposes device authentication to script pages as a Weex module: each bridge method checks that
 * the instance context is an Activity, prepares a request for a native manager and forwards the
 * manager's asynchronous result to the script through a callback kept alive for later invocations.
 * The IFAA methods share two fields that initIfaaBaseInfo rebuilds on every call, which is why
 * those methods are synchronized. The CA and CTID methods create a new manager per call and keep
 * no state between calls. Methods that take an authType string map it to an authentication type,
 * and unrecognized values fall back to fingerprint.
 */
package com.valmeza.uniplugin.esandcloud;

import android.app.Activity;

import com.valmeza.ca.CACallback;
import com.valmeza.ca.CAManager;
import com.valmeza.ca.bean.CAResult;
import com.valmeza.core.device.DeviceUtil;
import com.valmeza.core.utils.MyLog;
import com.valmeza.core.utils.StringUtil;
import com.valmeza.ctid.CTIDCallback;
import com.valmeza.ctid.CTIDManager;
import com.valmeza.ctid.bean.CTIDResult;
import com.valmeza.ifaa.AuthStatusCode;
import com.valmeza.ifaa.IFAAAuthTypeEnum;
import com.valmeza.ifaa.IFAABaseInfo;
import com.valmeza.ifaa.IFAAManager;
import com.valmeza.ifaa.bean.IFAAResult;
import com.valmeza.ifaa.biz.IFAACallback;
import com.taobao.weex.WXSDKEngine;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;

public class EsandCloudWXModule extends WXSDKEngine.DestroyableModule {
    /**
     * Replaced by initIfaaBaseInfo at the start of each IFAA method, then handed to the
     * IFAAManager constructor.
     */
    private IFAABaseInfo mIfaaBaseInfo;
    /**
     * Stays null until the first IFAA call made with an Activity context. Callers dereference it
     * right after init, relying on the Activity check they have already passed.
     */
    private IFAAManager mIfaaManager;

    /**
     * Creates both shared fields from the call arguments. When the context is not an Activity it
     * assigns nothing, so any earlier instances stay in place. The authType strings must match
     * exactly: "4" selects face, while "2", an empty string or any other unlisted value selects
     * fingerprint. A null authType throws NullPointerException from the string switch.
     */
    private void initIfaaBaseInfo(String title, String des, String userID, String biztype, String authType) {
        if (mWXSDKInstance.getContext() instanceof Activity) {
            mIfaaBaseInfo = new IFAABaseInfo(mWXSDKInstance.getContext());
            //默认为指纹支付方式。
            switch (authType) {
                case "1": // 指纹
                    mIfaaBaseInfo.setAuthType(IFAAAuthTypeEnum.AUTHTYPE_FINGERPRINT);
                    break;
                case "4": // 人脸
                    mIfaaBaseInfo.setAuthType(IFAAAuthTypeEnum.AUTHTYPE_FACE);
                    break;

                case "-2147483648": // pin
                    mIfaaBaseInfo.setAuthType(IFAAAuthTypeEnum.AUTHTYPE_PIN);
                    break;
                default:
                    mIfaaBaseInfo.setAuthType(IFAAAuthTypeEnum.AUTHTYPE_FINGERPRINT);
                    break;
            }
            // All settings are applied to the info object before the manager is constructed from
            // it.
            mIfaaBaseInfo.setTransactionType(biztype);
            mIfaaBaseInfo.setUserID(userID);
            //使用默认的UI
            mIfaaBaseInfo.usingDefaultAuthUI(title, des);
            mIfaaManager = new IFAAManager(mIfaaBaseInfo);
        }
    }

    //------IFAA功能---------------------------------------------------------------------------------------------------------------------
    @JSMethod(uiThread = false)
    public synchronized void ifaaReg(String account, String uid, String biztype, String authType, String title, JSCallback jsCallback) {
        // Without an Activity the method returns silently and never invokes the callback, so the
        // script gets no answer. Every other method with this check behaves the same way.
        if (!(mWXSDKInstance.getContext() instanceof Activity)) {
            return;
        }
        MyLog.error("reg: " + account);
        initIfaaBaseInfo(title, "", uid, biztype, authType);
        mIfaaManager.reg(account, new IFAACallback() {
            @Override
            public void onStatus(AuthStatusCode authStatusCode) {

            }

            @Override
            public void onResult(IFAAResult ifaaResult) {
                MyLog.error("reg onResult code: " + ifaaResult.getCode());
                // invokeAndKeepAlive leaves the JS callback registered after it fires, rather than
                // releasing it after one use.
                jsCallback.invokeAndKeepAlive(ifaaResult);
            }
        });
    }

    @JSMethod(uiThread = true)
    public synchronized void ifaaAuth(String account, String uid, String biztype, String authType, String title, String des, JSCallback jsCallback) {
        if (!(mWXSDKInstance.getContext() instanceof Activity)) {
            return;
        }
        initIfaaBaseInfo(title, des, uid, biztype, authType);
        mIfaaManager.auth(account, new IFAACallback() {
            @Override
            public void onStatus(AuthStatusCode authStatusCode) {

            }

            @Override
            public void onResult(IFAAResult ifaaResult) {
                jsCallback.invokeAndKeepAlive(ifaaResult);
            }
        });
    }

    @JSMethod(uiThread = true)
    public synchronized void ifaaCheckStatus(String account, String uid, String biztype, String authType, JSCallback jsCallback) {
        if (!(mWXSDKInstance.getContext() instanceof Activity)) {
            return;
        }
        initIfaaBaseInfo("", "", uid, biztype, authType);
        mIfaaManager.checkStatus(account, new IFAACallback() {
            @Override
            public void onStatus(AuthStatusCode authStatusCode) {

            }

            @Override
            public void onResult(IFAAResult ifaaResult) {
                jsCallback.invokeAndKeepAlive(ifaaResult);
            }
        });
    }

    @JSMethod(uiThread = true)
    public synchronized void ifaaUnReg(String account, String uid, String biztype, String authType, JSCallback jsCallback) {
        if (!(mWXSDKInstance.getContext() instanceof Activity)) {
            return;
        }
        initIfaaBaseInfo("", "", uid, biztype, authType);
        mIfaaManager.unReg(account, new IFAACallback() {
            @Override
            public void onStatus(AuthStatusCode authStatusCode) {

            }

            @Override
            public void onResult(IFAAResult ifaaResult) {
                jsCallback.invokeAndKeepAlive(ifaaResult);
            }
        });
    }

    @JSMethod(uiThread = true)
    public synchronized void ifaaTemplateUpdate(String account, String uid, String biztype, String authType, JSCallback jsCallback) {
        if (!(mWXSDKInstance.getContext() instanceof Activity)) {
            return;
        }
        initIfaaBaseInfo("", "", uid, biztype, authType);
        mIfaaManager.templateUpdate(account, new IFAACallback() {
            @Override
            public void onStatus(AuthStatusCode authStatusCode) {

            }

            @Override
            public void onResult(IFAAResult ifaaResult) {
                jsCallback.invokeAndKeepAlive(ifaaResult);
            }
        });
    }

    @JSMethod(uiThread = true)
    public void isSupportIfaa(String authType, JSCallback jsCallback) {
        IFAAAuthTypeEnum ifaaAuthTypeEnum;
        switch (authType) {
            case "1": // 指纹
                ifaaAuthTypeEnum = IFAAAuthTypeEnum.AUTHTYPE_FINGERPRINT;
                break;
            case "4": // 人脸
                ifaaAuthTypeEnum = IFAAAuthTypeEnum.AUTHTYPE_FACE;
                break;
            default:
                ifaaAuthTypeEnum = IFAAAuthTypeEnum.AUTHTYPE_FINGERPRINT;
                break;
        }

        //返回支持结果
        if (IFAAManager.isSupportIFAA(mWXSDKInstance.getContext(), ifaaAuthTypeEnum)) {
            jsCallback.invokeAndKeepAlive(new IFAAResult("1", "支持"));

        } else {
            jsCallback.invokeAndKeepAlive(new IFAAResult("0", "不支持"));

        }
    }

    //------CTID相关------------------------------------------------------------------------------------------------------------------------
    @JSMethod(uiThread = true)
    public void ctidGetFaceData(JSCallback jsCallback) {
        if (!(mWXSDKInstance.getContext() instanceof Activity)) {
            return;
        }
        new CTIDManager().getFaceData(mWXSDKInstance.getContext(), new CTIDCallback() {
            @Override
            public void onResult(CTIDResult ctidResult) {
                jsCallback.invokeAndKeepAlive(ctidResult);
            }
        });
    }


      //------CA------------------------------------------------------------------------------------------------------------------------------

    @JSMethod(uiThread = true)
    public void caReg(String account, String authType, String userID, JSCallback jsCallback) {
        if (!(mWXSDKInstance.getContext() instanceof Activity)) {
            return;
        }

        IFAAAuthTypeEnum ifaaAuthTypeEnum;
        switch (authType) {
            case "1": // 指纹
                ifaaAuthTypeEnum = IFAAAuthTypeEnum.AUTHTYPE_FINGERPRINT;
                break;
            case "4": // 人脸
                ifaaAuthTypeEnum = IFAAAuthTypeEnum.AUTHTYPE_FACE;
                break;

            case "-2147483648": // pin
                ifaaAuthTypeEnum = IFAAAuthTypeEnum.AUTHTYPE_PIN;
                break;
            default:
                ifaaAuthTypeEnum = IFAAAuthTypeEnum.AUTHTYPE_FINGERPRINT;
                break;
        }

        // The argument order here is userID, then account, then the auth type.
        new CAManager().CARegister(mWXSDKInstance.getContext(), userID, account, ifaaAuthTypeEnum, new CACallback() {
            @Override
            public void onResult(CAResult caResult) {
                jsCallback.invokeAndKeepAlive(caResult);
            }
        });
    }

    @JSMethod(uiThread = true)
    public void caAuth(String account, String authType, String userID, String data, JSCallback jsCallback) {
        if (!(mWXSDKInstance.getContext() instanceof Activity)) {
            return;
        }

        IFAAAuthTypeEnum ifaaAuthTypeEnum;
        switch (authType) {
            case "1": // 指纹
                ifaaAuthTypeEnum = IFAAAuthTypeEnum.AUTHTYPE_FINGERPRINT;
                break;
            case "4": // 人脸
                ifaaAuthTypeEnum = IFAAAuthTypeEnum.AUTHTYPE_FACE;
                break;

            case "-2147483648": // pin
                ifaaAuthTypeEnum = IFAAAuthTypeEnum.AUTHTYPE_PIN;
                break;
            default:
                ifaaAuthTypeEnum = IFAAAuthTypeEnum.AUTHTYPE_FINGERPRINT;
                break;
        }

        // This overload places data between userID and account.
        new CAManager().CAVerify(mWXSDKInstance.getContext(), userID, data, account, ifaaAuthTypeEnum, new CACallback() {
            @Override
            public void onResult(CAResult caResult) {
                jsCallback.invokeAndKeepAlive(caResult);
            }
        });
    }

    @JSMethod(uiThread = true)
    public void caCheckStatus(String account, String authType, JSCallback jsCallback) {
        if (!(mWXSDKInstance.getContext() instanceof Activity)) {
            return;
        }

        IFAAAuthTypeEnum ifaaAuthTypeEnum;
        switch (authType) {
            case "1": // 指纹
                ifaaAuthTypeEnum = IFAAAuthTypeEnum.AUTHTYPE_FINGERPRINT;
                break;
            case "4": // 人脸
                ifaaAuthTypeEnum = IFAAAuthTypeEnum.AUTHTYPE_FACE;
                break;

            case "-2147483648": // pin
                ifaaAuthTypeEnum = IFAAAuthTypeEnum.AUTHTYPE_PIN;
                break;
            default:
                ifaaAuthTypeEnum = IFAAAuthTypeEnum.AUTHTYPE_FINGERPRINT;
                break;
        }

        new CAManager().CACheckStatus(mWXSDKInstance.getContext(), account, ifaaAuthTypeEnum, new CACallback() {
            @Override
            public void onResult(CAResult caResult) {
                jsCallback.invokeAndKeepAlive(caResult);
            }
        });
    }

    @JSMethod(uiThread = true)
    public void caUnReg(String account, String authType, JSCallback jsCallback) {
        if (!(mWXSDKInstance.getContext() instanceof Activity)) {
            return;
        }

        IFAAAuthTypeEnum ifaaAuthTypeEnum;
        switch (authType) {
            case "1": // 指纹
                ifaaAuthTypeEnum = IFAAAuthTypeEnum.AUTHTYPE_FINGERPRINT;
                break;
            case "4": // 人脸
                ifaaAuthTypeEnum = IFAAAuthTypeEnum.AUTHTYPE_FACE;
                break;

            case "-2147483648": // pin
                ifaaAuthTypeEnum = IFAAAuthTypeEnum.AUTHTYPE_PIN;
                break;
            default:
                ifaaAuthTypeEnum = IFAAAuthTypeEnum.AUTHTYPE_FINGERPRINT;
                break;
        }

        new CAManager().CADeregister(mWXSDKInstance.getContext(), account, ifaaAuthTypeEnum, new CACallback() {
            @Override
            public void onResult(CAResult caResult) {
                jsCallback.invokeAndKeepAlive(caResult);
            }
        });
    }

    @JSMethod(uiThread = true)
    public void caSign(String account, String authType, String userID, String transactionType, String data, JSCallback jsCallback) {
        if (!(mWXSDKInstance.getContext() instanceof Activity)) {
            return;
        }

        IFAAAuthTypeEnum ifaaAuthTypeEnum;
        switch (authType) {
            case "1": // 指纹
                ifaaAuthTypeEnum = IFAAAuthTypeEnum.AUTHTYPE_FINGERPRINT;
                break;
            case "4": // 人脸
                ifaaAuthTypeEnum = IFAAAuthTypeEnum.AUTHTYPE_FACE;
                break;

            case "-2147483648": // pin
                ifaaAuthTypeEnum = IFAAAuthTypeEnum.AUTHTYPE_PIN;
                break;
            default:
                ifaaAuthTypeEnum = IFAAAuthTypeEnum.AUTHTYPE_FINGERPRINT;
                break;
        }

        new CAManager().CAVerify(mWXSDKInstance.getContext(), userID, transactionType, account, ifaaAuthTypeEnum, data, new CACallback() {
            @Override
            public void onResult(CAResult caResult) {
                jsCallback.invokeAndKeepAlive(caResult);
            }
        });
    }

    //--设备相关------------------------------------------------------------------------------------------------------------------------
    @JSMethod(uiThread = true)
    public void caInit(JSCallback jsCallback) {
        if (!(mWXSDKInstance.getContext() instanceof Activity)) {
            return;
        }

        IFAAManager.IFAAInit(mWXSDKInstance.getContext());

        jsCallback.invokeAndKeepAlive(new CAResult("0", "初始化成功"));
    }


    // Off the UI thread: the first call waits for the device-fingerprint server.
    @JSMethod(uiThread = false)
    public void getDeviceId(JSCallback jsCallback) {
        if (!(mWXSDKInstance.getContext() instanceof Activity)) {
            return;
        }

        String result = DeviceUtil.getDeviceId(mWXSDKInstance.getContext());

        // A blank result, including an empty string, is reported with code "-1". Otherwise the
        // code is "0" and the message field carries the device ID itself.
        if (StringUtil.isBlank(result)) {
            jsCallback.invokeAndKeepAlive(new CAResult("-1", "获取deviceID为空"));

        } else {
            jsCallback.invokeAndKeepAlive(new CAResult("0", result));

        }
    }

    @Override
    public void destroy() {
    }
}
