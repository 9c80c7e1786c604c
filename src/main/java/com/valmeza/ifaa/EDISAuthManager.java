/*
 * Serves as the entry point for biometric registration, deregistration, authentication, status
 * checks and template updates, with static helpers for probing device support. Each instance
 * method builds a new task object from the message, the shared IFAABaseInfo and the callback, then
 * calls its start(); the methods return nothing themselves. The static helpers go straight to
 * IfaaApi, the IFAA service manager or the platform FingerprintManager without any IFAABaseInfo.
 * The exception is EDISAuthInit, which builds a temporary one to touch the authenticator before
 * setting IFAAManager.isInit.
 */
package com.valmeza.ifaa;

import android.Manifest;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.support.annotation.RequiresApi;

import com.valmeza.core.permission.PermissionUtil;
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

public class EDISAuthManager {
    /**
     * Every task this manager starts receives this same object, so changes made to it between
     * calls, such as a new auth type or transaction id, reach the tasks started afterwards.
     */
    private IFAABaseInfo ifaaBaseInfo;

    public EDISAuthManager(IFAABaseInfo ifaaBaseInfo){
        this.ifaaBaseInfo=ifaaBaseInfo;
    }
    /**
     * 注册认证方式
     * @param authMsg 注册报文
     * @param callback 结果回调
     */
    public void reg(String authMsg, IFAACallback callback) {
        // Each call creates and starts a separate task, so two reg calls produce two workers
        // sharing ifaaBaseInfo; the other four operations below follow the same pattern.
        new RegisterThread(authMsg,ifaaBaseInfo, callback).start();
    }

    /**
     * 注销认证方式
     * @param authMsg 注销报文
     * @param callback 结果回调
     */
    public void unReg(String authMsg, IFAACallback callback) {
        new DeregisterTask(authMsg,ifaaBaseInfo, callback).start();
    }
    /**
     * 执行设备端的生物识别，通过这个过程，获取确认信息authInfo
     * @param authMsg 认证报文
     * @param callback 结果回调
     */
    public void auth(String authMsg, IFAACallback callback) {
        new AuthThread(authMsg,ifaaBaseInfo, callback).start();
    }

    /**
     * 检查注册状态
     * @param authMsg 检查注册状态报文
     * @param callback 结果回调
     */
    public void checkStatus(String authMsg, IFAACallback callback) {
        new CheckRegistrationThread(authMsg,ifaaBaseInfo, callback).start();
    }
    /**
     * 模板更新
     * @param authMsg 模板更新报文
     * @param callback 结果回调
     */
    public void templateUpdate(String authMsg, IFAACallback callback) {
        new UpdateFingerprintTask(authMsg,ifaaBaseInfo, callback).start();
    }
    /**
     * 启动系统生物管理界面
     * @param authType 认证类型 具体类型见IFAAAuthTypeEnum
     */
    public static void startSystemEnrollManger(Context context, IFAAAuthTypeEnum authType){
        // This uses the application context, so an Activity context is not retained. A type
        // without an authenticator does nothing.
        Authenticator authenticator = IfaaApi.getAuthenticator(context.getApplicationContext(),authType.getValue(), IFAAManager.getPackageName(context));
        if(authenticator!=null)
            authenticator.startEnroll();
    }
    /**
     * Does the same lookup as startSystemEnrollManger, on the application context, then asks the
     * authenticator to cancel; it does nothing when the type has no authenticator.
     */
    public static void ifaaCancel(Context context, IFAAAuthTypeEnum authType){
        Authenticator authenticator = IfaaApi.getAuthenticator(context.getApplicationContext(),authType.getValue(), IFAAManager.getPackageName(context));
        if(authenticator!=null)
            authenticator.cancel();
    }
    /**
     * 是否支持指定的认证类型
     */
    public static boolean isSupport(Context context,IFAAAuthTypeEnum authType) {
        // A null context logs and yields false; otherwise the answer is IfaaApi.isSupported for
        // the type's bit value.
        if(context==null){
            MyLog.error("参数错误，context == null");
            return false;
        }
        return IfaaApi.isSupported(context,authType.getValue());
    }



    /** 设定认证过程参数
     *
     * @param authNumber 多指纹注册支持几个指纹的自定义个数
     */
    public static void setAuthNumber(int authNumber){
        // Forwards to the static IFAAManager.setAuthNumber and is not tied to any IFAABaseInfo.
        IFAAManager.setAuthNumber(authNumber);
    }

    /**
     * 获取系统注册指纹集合ID
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    public static String getLocalFpSetId(Context context){
        // Starts at 0, so both a reflection failure and the not-enrolled branch end up returning
        // "0".
        long fpID = 0;
        if (!hasEnrolled(context)) {
            MyLog.error("系统没有录入指纹！！");
            return "0";
        }
        // getSystemService(Class) exists from API 23, which is why the method is marked
        // @RequiresApi(M).
        FingerprintManager fpManager = context.getSystemService(FingerprintManager.class);
        Class<?>  cls = fpManager.getClass();
        try {
            // getAuthenticatorId is not part of the public FingerprintManager API, so it is looked
            // up by name at runtime; getDeclaredMethod searches only the exact runtime class, not
            // its superclasses.
            Method method = cls.getDeclaredMethod("getAuthenticatorId");
            fpID = (long)method.invoke(fpManager);
        } catch (NoSuchMethodException e) {
            MyLog.error("getLocalFpSetId error: " + e.getMessage());
        } catch (InvocationTargetException e) {
            MyLog.error("getLocalFpSetId error: " + e.getMessage());
        } catch (IllegalAccessException e) {
            MyLog.error("getLocalFpSetId error: " + e.getMessage());
        }
        return String.valueOf(fpID);
    }
    /**
     *  判断是否已经录入指纹
     */
    public static boolean hasEnrolled(Context context) {
        // Always checks the fingerprint type, and a missing authenticator counts as not enrolled;
        // unlike the enroll and cancel helpers, it passes the context as given rather than its
        // application context.
        Authenticator authenticator = IfaaApi.getAuthenticator(context,IFAAAuthTypeEnum.AUTHTYPE_FINGERPRINT.getValue(), IFAAManager.getPackageName(context));
        if(authenticator==null)
            return false;
        return authenticator.isEnrolled();
    }



    /**
     * 获取支持的Auth类型
     */
    public static List<IFAAAuthTypeEnum> getSupportBIOTypes(Context context) {
        // The list is built in a fixed order from a bitmask. For example, typeTemp = 5 (binary
        // 101) matches FINGERPRINT (1) and FACE (4) but not IRIS (2), so the list starts
        // [FINGERPRINT, FACE] and the fingerprint fallback below is skipped.
        List<IFAAAuthTypeEnum> types = new ArrayList<IFAAAuthTypeEnum>();
        if (context == null) {
            MyLog.error("参数错误，context == null");
        } else {
            try {
                // Any exception from getting the manager or reading its mask is logged and leaves
                // whatever types were already added; the fallback, PIN and GESTURE checks still
                // run afterwards.
                org.ifaa.android.manager.IFAAManager ifaaManager = com.zenletra.sdk.c.a.a.IfaaService.getManager(context);
                if (ifaaManager != null) {
                    int typeTemp = ifaaManager.getSupportBIOTypes(context);
                    if ((typeTemp & IFAAAuthTypeEnum.AUTHTYPE_FINGERPRINT.getValue()) != 0) {
                        types.add(IFAAAuthTypeEnum.AUTHTYPE_FINGERPRINT);
                    }

                    if ((typeTemp & IFAAAuthTypeEnum.AUTHTYPE_IRIS.getValue()) != 0) {
                        types.add(IFAAAuthTypeEnum.AUTHTYPE_IRIS);
                    }

                    if ((typeTemp & IFAAAuthTypeEnum.AUTHTYPE_FACE.getValue()) != 0) {
                        types.add(IFAAAuthTypeEnum.AUTHTYPE_FACE);
                    }

                    if ((typeTemp & IFAAAuthTypeEnum.AUTHTYPE_HARDWARE_IC.getValue()) != 0) {
                        types.add(IFAAAuthTypeEnum.AUTHTYPE_HARDWARE_IC);
                    }

                    if ((typeTemp & IFAAAuthTypeEnum.AUTHTYPE_IN_SCREEN_FINGERPRINT.getValue()) != 0) {
                        types.add(IFAAAuthTypeEnum.AUTHTYPE_IN_SCREEN_FINGERPRINT);
                    }
                }
            } catch (Exception e) {
                MyLog.error(e.getMessage());
            }
            // This direct check runs only when the mask
            // lacked fingerprint and USE_FINGERPRINT is granted.
            if(!types.contains(IFAAAuthTypeEnum.AUTHTYPE_FINGERPRINT)) {
                if(PermissionUtil.checkPermission(context, Manifest.permission.USE_FINGERPRINT)) {
                    if (IfaaApi.isSupported(context, IFAAAuthTypeEnum.AUTHTYPE_FINGERPRINT.getValue())) {
                        types.add(IFAAAuthTypeEnum.AUTHTYPE_FINGERPRINT);
                    }
                } else {
                    MyLog.warn("Must have android.permission.USE_FINGERPRINT permission.");
                }
            }
            // The mask loop never adds PIN and GESTURE, so they cannot be duplicated.
            if (IfaaApi.isSupported(context, IFAAAuthTypeEnum.AUTHTYPE_PIN.getValue())) {
                types.add(IFAAAuthTypeEnum.AUTHTYPE_PIN);
            }

            if (IfaaApi.isSupported(context, IFAAAuthTypeEnum.AUTHTYPE_GESTURE.getValue())) {
                types.add(IFAAAuthTypeEnum.AUTHTYPE_GESTURE);
            }
        }
        return types;
    }
    /**
     * 初始化
     * @param context 必传参数
     */
    public static void EDISAuthInit(Context context) {
        // This uses a temporary IFAABaseInfo with the default fingerprint type. If no
        // authenticator exists, the stub's getDeviceId() runs and isInit is still set.
        IFAABaseInfo ifaaBaseInfo = new IFAABaseInfo(context);
        ifaaBaseInfo.getAuthenticator().getDeviceId();
        // Set only after getDeviceId returns; an exception there leaves isInit untouched.
        IFAAManager.isInit=true;
    }
    /**
     * 获取当前sdk的版本号
     */
    public static String getVersion() {
        // A fixed string, not read from build metadata.
        return "[2.2.0.release] [release]";
    }



}
