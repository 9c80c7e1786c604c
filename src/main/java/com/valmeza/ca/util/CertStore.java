/*
 * Persists a certificate's serial number and its Base64 content in a private SharedPreferences
 * file. Keys are built from the app package id plus the user, transaction type and auth type read
 * from the IFAABaseInfo. Each getter and saver rebuilds its key from the current base-info values
 * on every call, so a value saved under one user or type is not found after those values change.
 */
package com.valmeza.ca.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.valmeza.core.device.DeviceUtil;
import com.valmeza.core.utils.MyLog;
import com.valmeza.ifaa.IFAABaseInfo;

/**
 * @className CertStore
 * @description 证书编号以及证书内容 持久化工具类
 */
public class CertStore {

    /**
     * The file name is this class's package name, so every CertStore instance in the app reads and
     * writes one shared preferences file.
     */
    private String prefsName = CertStore.class.getPackage().getName();
    private SharedPreferences prefs;
    private String serialKey;
    private String contentKey;
    private IFAABaseInfo baseInfo;

    public CertStore(IFAABaseInfo baseInfo) {
        this.baseInfo = baseInfo;
        prefs = baseInfo.getContext().getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    }

    private boolean putValue(String key, String value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        // commit() writes synchronously and returns false when the write fails; both savers pass
        // that result on to their callers.
        return editor.commit();
    }

    public String getSerialNumber() {
        serialKey = "KEY_CN_" + DeviceUtil.getPackageId(baseInfo.getContext()) + baseInfo.getUserID() + baseInfo.getTransactionType() + baseInfo.getAuthType();
        // Returns null when nothing has been saved under the current key.
        String serialNumber = prefs.getString(serialKey, null);
        MyLog.info("获取证书编号: " + serialNumber);
        return serialNumber;
    }

    /**
     * 保存证书编号
     */
    public boolean saveSerialNumber(String serialNumber) {
        serialKey = "KEY_CN_" + DeviceUtil.getPackageId(baseInfo.getContext()) + baseInfo.getUserID() + baseInfo.getTransactionType() + baseInfo.getAuthType();
        MyLog.debug("保存证书编号: " + serialNumber);
        boolean saved = putValue(serialKey, serialNumber);
        if (!saved) {
            MyLog.error("serialNumber 保存失败");
        }
        return saved;
    }

    /**
     * 获取证书Base64内容
     */
    public String getContent() {
        // Uses a KEY_CONTENT_ prefix over the same key parts as the serial number, so both values
        // for one user and type combination live side by side.
        contentKey = "KEY_CONTENT_" + DeviceUtil.getPackageId(baseInfo.getContext()) + baseInfo.getUserID() + baseInfo.getTransactionType() + baseInfo.getAuthType();
        String content = prefs.getString(contentKey, null);
        MyLog.info("获取证书内容: " + content);
        return content;
    }

    /**
     * 保存证书Base64内容
     */
    public boolean saveContent(String contentBase64) {
        contentKey = "KEY_CONTENT_" + DeviceUtil.getPackageId(baseInfo.getContext()) + baseInfo.getUserID() + baseInfo.getTransactionType() + baseInfo.getAuthType();
        MyLog.debug("保存证书内容: " + contentBase64);
        boolean saved = putValue(contentKey, contentBase64);
        if (!saved) {
            MyLog.error("contentBase64 保存失败");
        }
        return saved;
    }
}
