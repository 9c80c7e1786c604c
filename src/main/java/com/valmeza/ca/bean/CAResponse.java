/*
 * Holds a response bean that adds several string fields to the inherited response fields and
 * parses one from JSON with the shared Gson instance. The getters and setters are plain field
 * accessors with no validation.
 */
package com.valmeza.ca.bean;

import com.valmeza.core.data.GsonUtil;
import com.valmeza.ifaa.bean.IFAAResponse;

public class CAResponse extends IFAAResponse {
    /**
     * Gson fills fields by reflection, so the field names, not the accessor names, decide which
     * JSON keys are read unless the shared instance sets a naming policy; renaming a field can
     * silently leave it null.
     */
    private String logId;
    public String getLogId() {
        return logId;
    }

    public void setLogId(String logId) {
        this.logId = logId;
    }

    private String certDeadline;

    public String getCertDeadline() {
        return certDeadline;
    }

    public void setCertDeadline(String certDeadline) {
        this.certDeadline = certDeadline;
    }

    public String getRandomSign() {
        return randomSign;
    }

    public void setRandomSign(String randomSign) {
        this.randomSign = randomSign;
    }

    private String randomSign;

    public String getEleDataSign() {
        return eleDataSign;
    }

    public void setEleDataSign(String eleDataSign) {
        this.eleDataSign = eleDataSign;
    }

    private String eleDataSign;

    public String getEleData() {
        return eleData;
    }

    public void setEleData(String eleData) {
        this.eleData = eleData;
    }

    private String eleData;

    public String getContractNo() {
        return contractNo;
    }

    public void setContractNo(String contractNo) {
        this.contractNo = contractNo;
    }

    private String contractNo;

    public String getAnxinUserId() {
        return anxinUserId;
    }

    public void setAnxinUserId(String anxinUserId) {
        this.anxinUserId = anxinUserId;
    }

    private String anxinUserId;


    public static CAResponse fromJson(String caString) {
        // Stays null when Gson throws, because the exception is printed and not rethrown, so a
        // caller must null-check the result before using any getter.
        CAResponse caResponse = null;
        try {
            caResponse = GsonUtil.getAllJson().fromJson(caString
                    , CAResponse.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return caResponse;
    }

}
