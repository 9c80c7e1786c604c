/*
 * Stores and reads one token per app package, user, transaction type and authentication type in a
 * private SharedPreferences file named after this class's package. The constructor opens that file
 * through the context held by the IFAABaseInfo. Both token methods rebuild the key from that
 * object's current values at call time, so a change to the user or types between a save and a read
 * points them at different entries.
 */
package com.valmeza.ifaa.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.valmeza.core.device.DeviceUtil;
import com.valmeza.core.utils.MyLog;
import com.valmeza.ifaa.IFAABaseInfo;

public class IfaaSharedPreferences {
    //文件名
    private String sharedPreferencesName = IfaaSharedPreferences.class
            .getPackage().getName();
    /**
     * Opened once in the constructor and reused by every read and write of this instance.
     */
    private SharedPreferences sharedPreferences;
    /**
     * KEY_IFAA_TOKEN 是ifaaToken的KEY  拼接了userID transactionType authType
     */
    private String KEY_IFAA_TOKEN;

    private IFAABaseInfo ifaaBaseInfo;

    public IfaaSharedPreferences(IFAABaseInfo mIfaaBaseInfo){
        ifaaBaseInfo = mIfaaBaseInfo;
        // MODE_PRIVATE keeps the file readable only by this app.
        sharedPreferences = mIfaaBaseInfo.getContext().getSharedPreferences(sharedPreferencesName,
                Context.MODE_PRIVATE);
    }

    /**
     * 保存键值对
     */
    private boolean save(String key, String value) {
        SharedPreferences.Editor editor = sharedPreferences.edit();//获取编辑器
        editor.putString(key, value);
        // commit writes synchronously and returns whether the write succeeded, which saveIfaaToken
        // hands back to its caller.
        return editor.commit();//提交修改
    }
    /**
     * 获取ifaaToken
     */
    public String getIfaaToken() {
        KEY_IFAA_TOKEN = "KEY_IFAA_TOKEN_"+ DeviceUtil.getPackageId(ifaaBaseInfo.getContext())+ifaaBaseInfo.getUserID()+ifaaBaseInfo.getTransactionType()+ifaaBaseInfo.getAuthType();
        // Returns null when no token has been saved under this exact key.
        String ifaaToken = sharedPreferences.getString(KEY_IFAA_TOKEN, null);
        // Only whether a token exists is logged; its value is masked.
        MyLog.info("获取ifaaToken : "+(ifaaToken == null ? null : "******"));
        return ifaaToken;
    }

    /**
     * 保存ifaatoken
     */
    public boolean saveIfaaToken(String token) {
        KEY_IFAA_TOKEN =  "KEY_IFAA_TOKEN_"+DeviceUtil.getPackageId(ifaaBaseInfo.getContext())+ifaaBaseInfo.getUserID()+ifaaBaseInfo.getTransactionType()+ifaaBaseInfo.getAuthType();
        MyLog.debug("保存 ifaaToken = " + (token == null ? null : "******"));
        // A null token goes straight to putString, which Android treats as removing the entry for
        // this key.
        boolean result = save(KEY_IFAA_TOKEN, token);
        if (!result) {
            MyLog.error("ifaaToken 保存失败");
        }
        return result;
    }

}
