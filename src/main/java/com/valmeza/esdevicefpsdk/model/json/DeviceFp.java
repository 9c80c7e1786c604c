/*
 * Gathers a snapshot of device, system, network, hardware, identifier and installed-app details
 * and serializes it to JSON. The Context constructor fills nearly every field in one synchronous
 * pass, pulling each value from a static collector (mostly DeviceInfo, plus WifiMacUtil,
 * CustomDeviceId, SoterIdUtil, DeviceFingerprint and DeviceIdStore). The no-argument constructor
 * leaves the fields at their defaults so a caller can fill them through the setters. deviceId is
 * filled only through setDeviceId, and the app list only when DeviceIdStore already holds an id.
 * toJson hands the whole object to the serializer returned by GsonUtil.getAllJson().
 */
package com.valmeza.esdevicefpsdk.model.json;

import android.content.Context;

import com.valmeza.core.data.GsonUtil;
import com.valmeza.esdevicefpsdk.util.device.info.DeviceInfo;
import com.valmeza.esdevicefpsdk.util.CustomDeviceId;
import com.valmeza.esdevicefpsdk.util.DeviceFingerprint;
import com.valmeza.esdevicefpsdk.util.DeviceIdStore;
import com.valmeza.esdevicefpsdk.util.WifiMacUtil;
import com.valmeza.esdevicefpsdk.util.SoterIdUtil;

import java.util.List;

public class DeviceFp {

    /**
     * Set by its initializer under both constructors; the Context constructor never assigns it,
     * though it writes the same literal into osName.
     */
    private String platform = "android"; // 平台

    private String osName; // 系统名称


    /**
     * 当前系统版本
     */
    private String osVersion;

    /*
     * 上次启动时间，long
     */
    private long lastRestartDate;

    private String resolution; // 屏幕分辨率

    private String model; // 设备型号


    /**
     * A primitive, so it holds false until set; the Context constructor reads it from
     * DeviceInfo.isLocalizedModel(context).
     */
    private boolean localizedModel;

    private String timeZone; //时区

    private String language; //语言

    private String defaultBrowser; //默认浏览器信息

    private String deviceName;

    private String phoneName;



    private String brand;


    private String networkType;

    /**
     * 手机号码
     */
    private String phoneNum;

    private String ip;

    /**
     * Taken from WifiMacUtil.getMacAddress(context); ip, wifiName, networkType and the carrier
     * fields are all read through DeviceInfo instead.
     */
    private String mac;

    private String wifiName;

    private String carrier;

    private String carrierCountry;

    /**
     * cpuCount, totalMemory and totalDiskSpace are primitives, so they stay 0 until set;
     * totalMemory is read with the context, while cpuCount and totalDiskSpace are read without
     * one.
     */
    private int cpuCount;

    private long totalMemory;

    private long totalDiskSpace; //设备总存储空间

    /**
     * These five ids come from different sources: ifaaId from CustomDeviceId.getCustomId, soterId
     * from SoterIdUtil.getSoterId, commId from DeviceFingerprint.computeId with no context, and
     * imgId and appId from DeviceInfo.
     */
    private String ifaaId;
    private String soterId;
    private String commId;
    private String imgId;
    private String appId;

    private String imei;//IMEI 国际移动设备⾝份码 （android平台调用）
    private String meid;//MEID 移动设备 id（android平台调用）
    private String phoneId; //phoneId
    private String fpId; //设置指纹id
    private String userId;

    private int breakFlag;
    private String packageName;
    private String sdCardId; //sd卡id
    private String uabId; //uab id
    /**
     * The Context constructor never assigns this field, so a freshly collected snapshot carries
     * null here until setDeviceId is called; it is not copied from DeviceIdStore, even though the
     * constructor consults that store.
     */
    private String deviceId;


    /**
     * Stays null unless DeviceIdStore had a non-null device id when the Context constructor ran.
     */
    private List<AppInfo> simpleAppList;
    private String osCoreVer;

    public String getOsCoreVer() {
        return osCoreVer;
    }

    public void setOsCoreVer(String osCoreVer) {
        this.osCoreVer = osCoreVer;
    }

    public List<AppInfo> getSimpleAppList() {
        return simpleAppList;
    }

    public void setSimpleAppList(List<AppInfo> simpleAppList) {
        this.simpleAppList = simpleAppList;
    }

    public String getUabId() {
        return uabId;
    }

    public void setUabId(String uabId) {
        this.uabId = uabId;
    }

    public String getSdCardId() {
        return sdCardId;
    }

    public void setSdCardId(String sdCardId) {
        this.sdCardId = sdCardId;
    }


    public String getFpId() {
        return fpId;
    }

    public void setFpId(String fpId) {
        this.fpId = fpId;
    }

    public String getPhoneId() {
        return phoneId;
    }

    public void setPhoneId(String phoneId) {
        this.phoneId = phoneId;
    }

    public String getMeid() {
        return meid;
    }

    public void setMeid(String meid) {
        this.meid = meid;
    }

    public String getImei() {
        return imei;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getImgId() {
        return imgId;
    }

    public void setImgId(String imgId) {
        this.imgId = imgId;
    }

    public String getPlatform() {
        return platform;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public String getOsName() {
        return osName;
    }

    public void setOsName(String osName) {
        this.osName = osName;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public long getLastRestartDate() {
        return lastRestartDate;
    }

    public void setLastRestartDate(long lastRestartDate) {
        this.lastRestartDate = lastRestartDate;
    }

    public String getResolution() {
        return resolution;
    }

    public void setResolution(String resolution) {
        this.resolution = resolution;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getDefaultBrowser() {
        return defaultBrowser;
    }

    public void setDefaultBrowser(String defaultBrowser) {
        this.defaultBrowser = defaultBrowser;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getPhoneName() {
        return phoneName;
    }

    public void setPhoneName(String phoneName) {
        this.phoneName = phoneName;
    }

    public String getBrand() {
        return brand;
    }

    public void setBrand(String brand) {
        this.brand = brand;
    }

    public String getNetworkType() {
        return networkType;
    }

    public void setNetworkType(String networkType) {
        this.networkType = networkType;
    }

    public String getPhoneNum() {
        return phoneNum;
    }

    public void setPhoneNum(String phoneNum) {
        this.phoneNum = phoneNum;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getWifiName() {
        return wifiName;
    }

    public void setWifiName(String wifiName) {
        this.wifiName = wifiName;
    }

    public String getCarrier() {
        return carrier;
    }

    public void setCarrier(String carrier) {
        this.carrier = carrier;
    }

    public String getCarrierCountry() {
        return carrierCountry;
    }

    public void setCarrierCountry(String carrierCountry) {
        this.carrierCountry = carrierCountry;
    }

    public int getCpuCount() {
        return cpuCount;
    }

    public void setCpuCount(int cpuCount) {
        this.cpuCount = cpuCount;
    }

    public long getTotalDiskSpace() {
        return totalDiskSpace;
    }

    public void setTotalDiskSpace(long totalDiskSpace) {
        this.totalDiskSpace = totalDiskSpace;
    }

    public long getTotalMemory() {
        return totalMemory;
    }

    public void setTotalMemory(long totalMemory) {
        this.totalMemory = totalMemory;
    }


    public String getIfaaId() {
        return ifaaId;
    }

    public void setIfaaId(String ifaaId) {
        this.ifaaId = ifaaId;
    }

    public String getSoterId() {
        return soterId;
    }

    public void setSoterId(String soterId) {
        this.soterId = soterId;
    }

    public String getCommId() {
        return commId;
    }

    public void setCommId(String commId) {
        this.commId = commId;
    }

    /**
     * Leaves every field except platform at its Java default (null, 0 or false), for callers that
     * populate the object through setters.
     */
    public DeviceFp() {

    }

    /**
     * Runs every collector synchronously on the calling thread, in the order written, and passes
     * the same context to each collector that takes one; an exception from any collector
     * propagates, and no object is produced.
     */
    public DeviceFp(Context context) {
        appId= DeviceInfo.getAppId(context);
        breakFlag=DeviceInfo.getBreakFlag();
        // osName is the fixed literal rather than a value read from the device, unlike osVersion
        // and osCoreVer.
        osName="android";
        osVersion= DeviceInfo.getOsVersion();
        lastRestartDate= DeviceInfo.getLastRestartDate();
        resolution= DeviceInfo.getResolution(context);
        model=DeviceInfo.getModel();
        localizedModel= DeviceInfo.isLocalizedModel(context);
        timeZone= DeviceInfo.getTimeZone();
        language= DeviceInfo.getLanguage();
        defaultBrowser= DeviceInfo.getDefaultBrowser(context);
        deviceName= DeviceInfo.getDeviceName();
        phoneName=DeviceInfo.getPhoneName();
        // phoneNum, imei, meid and phoneId are all read through DeviceInfo with the context and
        // stored without any checks on the returned values.
        phoneNum= DeviceInfo.getPhoneNum(context);
        brand= DeviceInfo.getBrand();
        ip=DeviceInfo.getIp();
        mac= WifiMacUtil.getMacAddress(context);
        wifiName= DeviceInfo.getWifiName(context);
        carrier= DeviceInfo.getCarrier(context);
        carrierCountry= DeviceInfo.getCarrierCountry(context);
        cpuCount= DeviceInfo.getCpuCount();
        totalMemory= DeviceInfo.getTotalMemory(context);
        totalDiskSpace= DeviceInfo.getTotalDiskSpace();
        ifaaId= CustomDeviceId.getCustomId(context);
        soterId= SoterIdUtil.getSoterId(context);
        commId= DeviceFingerprint.computeId();
        imgId= DeviceInfo.getImgId(context);
        imei= DeviceInfo.getImei(context);
        meid= DeviceInfo.getMeid(context);
        phoneId= DeviceInfo.getPhoneId(context);
        fpId= DeviceInfo.getFpId(context);
        packageName= DeviceInfo.getPackageName(context);
        networkType= DeviceInfo.getNetworkType(context);
        sdCardId= DeviceInfo.getSdCardId(context);
        uabId= DeviceInfo.getUabId(context);
        // The app list is gathered only when DeviceIdStore.getInstance(context).getDeviceId() is
        // non-null. For example, on a device where no id has been stored yet, simpleAppList stays
        // null while every other field is still collected.
        if(null != DeviceIdStore.getInstance(context).getDeviceId()) {
            simpleAppList = DeviceInfo.getSimpleAppList(context);
        }
        // Collected last, after the app-list check, and does not depend on its outcome.
        osCoreVer = DeviceInfo.getOsCoreVer();
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public boolean isLocalizedModel() {
        return localizedModel;
    }

    public void setLocalizedModel(boolean localizedModel) {
        this.localizedModel = localizedModel;
    }


    public int getBreakFlag() {
        return breakFlag;
    }

    public void setBreakFlag(int breakFlag) {
        this.breakFlag = breakFlag;
    }

    /**
     * Serializes on each call with the serializer from GsonUtil.getAllJson(); this class caches no
     * output, so setter calls made in between show up in the next result.
     */
    public String toJson(){
        return GsonUtil.getAllJson().toJson(this);
    }


}
