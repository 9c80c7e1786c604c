/*
 * Wraps the IFAA biometric SDK for the app. Static helpers ask the SDK about supported sensor
 * types, enrollment, the fingerprint set id and the package name. An instance bound to one
 * IFAABaseInfo starts registration, deregistration, authentication, status checks and template
 * updates, each as a new task object that reports through the caller's IFAACallback. Most helpers
 * fetch an Authenticator for a type value and this app's package name, and they do nothing, or
 * return false or an empty value, when none comes back. The attempt limit and the isInit flag are
 * static, so all instances share them.
 */
package com.valmeza.ifaa;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.support.annotation.RequiresApi;

import com.valmeza.core.utils.MyLog;
import com.valmeza.ifaa.biz.IFAACallback;
import com.valmeza.ifaa.task.AuthThread;
import com.valmeza.ifaa.task.CheckRegistrationThread;
import com.valmeza.ifaa.task.DeregisterTask;
import com.valmeza.ifaa.task.RegisterThread;
import com.valmeza.ifaa.task.UpdateFingerprintTask;
import com.zenletra.sdk.api.IfaaApi;
import com.zenletra.sdk.b.Authenticator;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * @description 用于IFAA 身份认证
 */

public class IFAAManager {

    /**
     * Process-wide limit on authentication attempts, starting at 3; setAuthNumber replaces it only
     * with a value from 1 to 5.
     */
    private static int authNumber = 3;

    /**
     * Set to true by IFAAInit only after IfaaApi.init returns; nothing in this class resets it to
     * false.
     */
    public static boolean isInit = false;

    /**
     * Passed unchanged to every task this instance starts, so all operations of one manager use
     * the same user, transaction and authenticator settings.
     */
    private IFAABaseInfo ifaaBaseInfo;

    /**
     * Builds the handle from the application context and this app's package name, then calls cancel()
     * on it; a type without a handle does nothing.
     */
    public static void ifaaCancel(Context context, IFAAAuthTypeEnum authTypeEnum){
        Authenticator authenticator = IfaaApi.getAuthenticator(context.getApplicationContext(), authTypeEnum.getValue(), getPackageName(context));
        if (authenticator != null) {
            authenticator.cancel();
        }
    }
    /**
     * 是否支持IFAA
     *
     * @param context 应用程序上下文
     * @param ifaaAuthTypeEnum   认证类型
     * @return true, 支持IFAA; false, 不支持IFAA
     */

    public static boolean isSupportIFAA(Context context, IFAAAuthTypeEnum ifaaAuthTypeEnum) {
        // Stays false unless the SDK manager exists, its supported-type bitmask shares a bit with
        // the requested type and IfaaApi also reports support; a null context returns false before
        // the SDK is asked.
        boolean ret = false;

        if (context == null) {
            MyLog.error("参数错误，context == null");
            return ret;
        }
        org.ifaa.android.manager.IFAAManager ifaaManager = com.zenletra.sdk.c.a.a.IfaaService.getManager(context);
        if (ifaaManager != null) {
            int biosensorAuthInfo = ifaaManager.getSupportBIOTypes(context);
            // If the mask and the type value have no bit in common, the AND gives 0 and false is
            // returned without calling IfaaApi.isSupported.
            if ((biosensorAuthInfo & ifaaAuthTypeEnum.getValue()) != 0) {
                ret = IfaaApi.isSupported(context, ifaaAuthTypeEnum.getValue());
            }
        }

        return ret;
    }

    /**
     * Opens the system enrollment flow through the authenticator for the given type; without an
     * authenticator the call does nothing.
     */
    public static void startSystemEnrollManger(Context context, IFAAAuthTypeEnum authTypeEnum){
       Authenticator authenticator = IfaaApi.getAuthenticator(context.getApplicationContext(), authTypeEnum.getValue(), getPackageName(context));
       if (authenticator != null) {
           authenticator.startEnroll();
       }
    }

    /**
     * Always checks the fingerprint type, whatever type the caller uses elsewhere; a missing
     * authenticator counts as not enrolled.
     */
    public static boolean hasEnrolled(Context context){
        Authenticator authenticator = IfaaApi.getAuthenticator(context,IFAAAuthTypeEnum.AUTHTYPE_FINGERPRINT.getValue(), getPackageName(context));
        return authenticator != null ? authenticator.isEnrolled():false;
    }
    /**
     * Return local pattern set id
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    public static String getLocalFpSetId(Context context)
    {
        // 0 is what the caller gets as the string "0" when nothing is enrolled or the reflective
        // lookup fails in any of the three caught ways.
        long patternSetId = 0;
        if (!hasEnrolled(context)) {
            MyLog.error("系统没有录入指纹！！");
            return String.valueOf(patternSetId);
        }
        try
        {
            FingerprintManager fingerprintManager = context.getSystemService(FingerprintManager.class);
            // getAuthenticatorId is reached by reflection on the system FingerprintManager, and
            // the returned long is turned into its decimal string, so 12345 comes back as "12345".
            Method method = fingerprintManager.getClass().getDeclaredMethod("getAuthenticatorId");
            patternSetId = (long) method.invoke(fingerprintManager);
        }
        catch (NoSuchMethodException e)
        {
            MyLog.error("getLocalFpSetId error: " + e.getMessage());
        }
        catch (InvocationTargetException e)
        {
            MyLog.error("getLocalFpSetId error: " + e.getMessage());
        }
        catch (IllegalAccessException e)
        {
            MyLog.error("getLocalFpSetId error: " + e.getMessage());
        }
        return String.valueOf(patternSetId);
    }

    // 获取最大认证次数
    public static int getAuthNumber() {
        return authNumber;
    }

    // 设置最大认证次数
    public static void setAuthNumber(int authNumber) {
        // Only 1 to 5 pass; for example 0 or 6 is logged and the previous limit stays in place.
        if (authNumber > 0 && authNumber < 6){
            IFAAManager.authNumber = authNumber;
        } else{
            MyLog.error("设置认证次数必须大于0小于6");
        }
    }

    /**
     * 返回设备支持的生物识别类型
     *
     * @param context application context
     * @return 支持的生物识别类型
     */
    public static List<IFAAAuthTypeEnum> getSupportBIOTypes(Context context) {
        // Returned empty when context is null, when the SDK manager is missing or when any
        // exception is thrown during the checks.
        List<IFAAAuthTypeEnum> authTypeList = new ArrayList<IFAAAuthTypeEnum>();
        try {
            if (context == null) {
                MyLog.error("参数错误，context == null");
                return authTypeList;
            }
            org.ifaa.android.manager.IFAAManager ifaaManager = com.zenletra.sdk.c.a.a.IfaaService.getManager(context);
            if (ifaaManager != null) {
                int biosensorAuthInfo = ifaaManager.getSupportBIOTypes(context);

                // Each type is tested on its own against the same bitmask, so several can be
                // listed, in the fixed order fingerprint, iris, face, hardware IC, in-screen
                // fingerprint.
                if ((biosensorAuthInfo & IFAAAuthTypeEnum.AUTHTYPE_FINGERPRINT.getValue()) != 0) {
                    authTypeList.add(IFAAAuthTypeEnum.AUTHTYPE_FINGERPRINT);
                }
                if ((biosensorAuthInfo & IFAAAuthTypeEnum.AUTHTYPE_IRIS.getValue()) != 0) {
                    authTypeList.add(IFAAAuthTypeEnum.AUTHTYPE_IRIS);
                }

                if ((biosensorAuthInfo & IFAAAuthTypeEnum.AUTHTYPE_FACE.getValue()) != 0) {
                    authTypeList.add(IFAAAuthTypeEnum.AUTHTYPE_FACE);
                }

                if ((biosensorAuthInfo & IFAAAuthTypeEnum.AUTHTYPE_HARDWARE_IC.getValue()) != 0) {
                    authTypeList.add(IFAAAuthTypeEnum.AUTHTYPE_HARDWARE_IC);
                }

                if ((biosensorAuthInfo & IFAAAuthTypeEnum.AUTHTYPE_IN_SCREEN_FINGERPRINT.getValue()) != 0) {
                    authTypeList.add(IFAAAuthTypeEnum.AUTHTYPE_IN_SCREEN_FINGERPRINT);
                }
            }
        } catch (Exception e){
            MyLog.error(e.getMessage());
        }
        return authTypeList;
    }

    /**
     * The info is stored without checks; every instance method hands this same object to the task
     * it creates.
     */
    public IFAAManager(IFAABaseInfo ifaaBaseInfo) {
        this.ifaaBaseInfo = ifaaBaseInfo;
    }

    /**
     * 注册
     *
     * @param extraData  附加信息
     * @param myCallback 回调函数
     */
    public void reg(String extraData, IFAACallback myCallback) {
        // A new task object is built and started on each call; the method returns nothing, so the
        // outcome reaches the app only through myCallback.
        RegisterThread registerTask = new RegisterThread(extraData, ifaaBaseInfo, myCallback);
        registerTask.start();
    }

    /**
     * 删除注册信息
     *
     * @param extraData  附加信息
     * @param myCallback 回调函数
     */
    public void unReg(String extraData, IFAACallback myCallback) {
        DeregisterTask deregisterTask = new DeregisterTask(extraData, ifaaBaseInfo, myCallback);
        deregisterTask.start();
    }

    /**
     * 身份认证
     *
     * @param serverResponse 服务器响应信息
     * @param myCallback     回调函数
     */
    public void auth(String serverResponse, IFAACallback myCallback) {
        // serverResponse goes to the task as it is; it is not parsed or checked here.
        AuthThread task = new AuthThread(serverResponse, ifaaBaseInfo, myCallback);
        task.start();
    }

    /**
     * 检查注册状态
     *
     * @param serverResponse 服务器响应信息
     * @param myCallback     回调函数
     */
    public void checkStatus(String serverResponse, IFAACallback myCallback) {
        // Like auth, this builds a fresh task for each call, so two calls in a row produce two
        // independent tasks sharing the same ifaaBaseInfo.
        CheckRegistrationThread task = new CheckRegistrationThread(serverResponse, ifaaBaseInfo, myCallback);
        task.start();
    }

    /**
     * 更新指纹模板
     *
     * @param serverResponse 服务器响应信息
     * @param myCallback     回调函数
     */
    public void templateUpdate(String serverResponse, IFAACallback myCallback) {
        UpdateFingerprintTask registerTask = new UpdateFingerprintTask(serverResponse, ifaaBaseInfo, myCallback);
        registerTask.start();
    }

    /**
     * isInit is set only after IfaaApi.init returns, so an exception thrown by init leaves the
     * flag false.
     */
    public static void IFAAInit(Context context){
        MyLog.debug("IFAAInit");
        IfaaApi.init(context);
        isInit = true;
    }

    /**
     * Being static synchronized, concurrent callers take turns on the IFAAManager class lock; any
     * failure in the lookup is printed and null is returned.
     */
    public static synchronized String getPackageName(Context context)
    {
        String packageName = null;
        try
        {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            packageName = packageInfo.packageName;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return packageName;
    }

    public static String getVersion(){
        return "[2.2.0.release] [release]";
    }
}
