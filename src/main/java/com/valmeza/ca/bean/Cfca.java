/*
 * Collects the string parameters of a cfca task in one mutable bean (user identity, transactor,
 * template, signing positions, certificate and device data) and converts it to and from JSON
 * through GsonUtil's shared Gson instance. Callers either fill it with setters and call toJson, or
 * rebuild it with fromJson. No setter validates or normalizes its input, so nulls and empty
 * strings are stored as given.
 */
package com.valmeza.ca.bean;

import com.valmeza.core.data.GsonUtil;

public class Cfca {

    /**
     * Every field is a String, so ids, types and phone numbers go out as JSON strings and keep
     * leading zeros; each stays null until set or parsed.
     */
    private String random;

    private String userInfo;
    private String contractNo;
    private String idType;
    private String idNo;
    private String idName;
    private String phoneNo;
    private String landLinePhone;

    private String transactorType;
    private String transactorName;
    private String transactorNo;

    private String templateId;
    private String textValueInfo;

    private String platSignLocation;
    private String signerSignLocation;
    private String contractName;
    private String deviceId;

    /**
     * Accessors do no checks or conversion, so a value set here is exactly what toJson writes.
     */
    public String getAppType() {
        return appType;
    }

    public void setAppType(String appType) {
        this.appType = appType;
    }

    /**
     * This is the only field with a default. The class has an implicit no-argument constructor, so
     * Gson runs this initializer before filling fields. JSON without an appType key still yields
     * "1", while an explicit JSON null overwrites it with null.
     */
    private String appType = "1";

    public String getRandom() {
        return random;
    }

    public void setRandom(String random) {
        this.random = random;
    }

    public String getUserInfo() {
        return userInfo;
    }

    public void setUserInfo(String userInfo) {
        this.userInfo = userInfo;
    }

    public String getContractNo() {
        return contractNo;
    }

    public void setContractNo(String contractNo) {
        this.contractNo = contractNo;
    }

    public String getIdName() {
        return idName;
    }

    public void setIdName(String idName) {
        this.idName = idName;
    }

    public String getIdNo() {
        return idNo;
    }

    public void setIdNo(String idNo) {
        this.idNo = idNo;
    }

    public String getPhoneNo() {
        return phoneNo;
    }

    public void setPhoneNo(String phoneNo) {
        this.phoneNo = phoneNo;
    }

    public String getIdType() {
        return idType;
    }

    public void setIdType(String idType) {
        this.idType = idType;
    }

    public String getLandLinePhone() {
        return landLinePhone;
    }

    public void setLandLinePhone(String landLinePhone) {
        this.landLinePhone = landLinePhone;
    }

    public String getTransactorName() {
        return transactorName;
    }

    public void setTransactorName(String transactorName) {
        this.transactorName = transactorName;
    }

    public String getTransactorType() {
        return transactorType;
    }

    public void setTransactorType(String transactorType) {
        this.transactorType = transactorType;
    }

    public String getTransactorNo() {
        return transactorNo;
    }

    public void setTransactorNo(String transactorNo) {
        this.transactorNo = transactorNo;
    }

    public String getSignCert() {
        return signCert;
    }

    public void setSignCert(String signCert) {
        this.signCert = signCert;
    }

    public String getSignatureOfAttr() {
        return signatureOfAttr;
    }

    public void setSignatureOfAttr(String signatureOfAttr) {
        this.signatureOfAttr = signatureOfAttr;
    }

    /**
     * Declared among the accessors instead of with the fields above; placement makes no difference
     * to serialization, since Gson reads every non-transient instance field wherever it is
     * declared.
     */
    private String signCert;
    private String signatureOfAttr;

    public String getCertSN() {
        return certSN;
    }

    public void setCertSN(String certSN) {
        this.certSN = certSN;
    }

    private String certSN;

    public String getTemplateId() {
        return templateId;
    }

    public void setTemplateId(String templateId) {
        this.templateId = templateId;
    }

    public String getTextValueInfo() {
        return textValueInfo;
    }

    public void setTextValueInfo(String textValueInfo) {
        this.textValueInfo = textValueInfo;
    }

    public String getPlatSignLocation() {
        return platSignLocation;
    }

    public void setPlatSignLocation(String platSignLocation) {
        this.platSignLocation = platSignLocation;
    }

    public String getSignerSignLocation() {
        return signerSignLocation;
    }

    public void setSignerSignLocation(String signerSignLocation) {
        this.signerSignLocation = signerSignLocation;
    }

    public String getContractName() {
        return contractName;
    }

    public void setContractName(String contractName) {
        this.contractName = contractName;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getBusPermission() {
        return busPermission;
    }

    public void setBusPermission(String busPermission) {
        this.busPermission = busPermission;
    }

    private String busPermission;

    public String getSignatory() {
        return signatory;
    }

    public void setSignatory(String signatory) {
        this.signatory = signatory;
    }

    private String signatory;


    public String getSdkInfoHash() {
        return sdkInfoHash;
    }

    public void setSdkInfoHash(String sdkInfoHash) {
        this.sdkInfoHash = sdkInfoHash;
    }

    private String sdkInfoHash;

    public String getSealId() {
        return sealId;
    }

    public void setSealId(String sealId) {
        this.sealId = sealId;
    }

    private String sealId;

    /**
     * cfca对象转字符串
     */
    public String toJson() {
        // Writes the current state, the appType default included, through the shared Gson
        // instance; whether null fields appear as keys depends on how that instance is configured.
        return GsonUtil.getAllJson().toJson(this);
    }

    /**
     * 字符串转cfca对象
     */
    public static Cfca fromJson(String cfcaString) {
        // Parse errors, including malformed JSON, are printed and swallowed, leaving this null
        // initial value. Gson also returns null for null or empty input, so callers must check the
        // result before use.
        Cfca cfca = null;
        try {
            cfca = GsonUtil.getAllJson().fromJson(cfcaString
                    , Cfca.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cfca;
    }
}
