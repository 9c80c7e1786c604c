/*
 * Entry point for the CA features. A one-time static init prepares logging and the IFAA layer.
 * Each instance method builds one task object from its arguments and calls start() on it. The
 * outcome comes back only through the given CACallback and not as a return value, so callers must
 * not expect a result when the method returns. The two CAVerify overloads differ only in the
 * business message they pass on.
 */
package com.valmeza.ca;

import android.content.Context;

import com.valmeza.ca.cfca.AuthTask;
import com.valmeza.ca.cfca.CheckRegisterTask;
import com.valmeza.ca.cfca.CfcaDeregisterTask;
import com.valmeza.ca.cfca.CfcaRegisterTask;
import com.valmeza.core.utils.MyLog;
import com.valmeza.ifaa.IFAAAuthTypeEnum;
import com.valmeza.ifaa.IFAAManager;

public class CAManager {

    /**
     * Logging is set up before the IFAA layer, so IFAAInit can already log.
     */
    public static void CAManagerInit(Context context) {
        MyLog.init(context);
        IFAAManager.IFAAInit(context);
    }

    public void CARegister(Context context, String authTitle, String initData, IFAAAuthTypeEnum authType, CACallback callback) {
        CfcaRegisterTask registerTask = new CfcaRegisterTask(context, authTitle, initData, authType, callback);
        registerTask.start();
    }

    public void CAVerify(Context context, String authTitle, String authHint, String initData, IFAAAuthTypeEnum authType, CACallback callback) {
        // Passing null as the business message puts AuthTask in electronic-seal mode, because
        // AuthTask treats a blank bizMessage that way. Success then carries a contract number.
        AuthTask authTask = new AuthTask(context, authTitle, authHint, initData, authType, null, callback);
        authTask.start();
    }


    /**
     * A non-blank bizMessage switches AuthTask to business-message mode. The SHA-256 hash of the
     * message is sent, and success carries the signature instead of a contract number.
     */
    public void CAVerify(Context context, String authTitle, String authHint, String initData, IFAAAuthTypeEnum authType, String bizMessage, CACallback callback) {
        AuthTask authTask = new AuthTask(context, authTitle, authHint, initData, authType, bizMessage, callback);
        authTask.start();
    }

    public void CACheckStatus(Context context, String initData, IFAAAuthTypeEnum authType, CACallback callback) {
        CheckRegisterTask checkTask = new CheckRegisterTask(context, initData, authType, callback);
        checkTask.start();
    }

    public void CADeregister(Context context, String initData, IFAAAuthTypeEnum authType, CACallback callback) {
        CfcaDeregisterTask deregisterTask = new CfcaDeregisterTask(context, initData, authType, callback);
        deregisterTask.start();
    }
}
