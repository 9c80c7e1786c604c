package com.valmeza.ifaa.bean;

import com.valmeza.core.data.GsonUtil;

import java.util.Map;

/**
 * Gateway request envelope: the act, the caller's appId, sign and timestamp, the transaction in
 * extendParams, and bizContent (an IFAARequest as a JSON string).
 */
public class IFAAGWRequest {
    private String act;
    private String appId;
    private String sign;
    private String timestamp;
    private Map<String, String> extendParams;
    private String bizContent;

    public String getAct() {
        return act;
    }

    public void setAct(String act) {
        this.act = act;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public void setExtendParams(Map<String, String> extendParams) {
        this.extendParams = extendParams;
    }

    public String getBizContent() {
        return bizContent;
    }

    public void setBizContent(String bizContent) {
        this.bizContent = bizContent;
    }

    public String toJson() {
        return GsonUtil.getAllJson().toJson(this);
    }

    /**
     * Returns null when the string cannot be parsed.
     */
    public static IFAAGWRequest fromJson(String json) {
        try {
            return GsonUtil.getAllJson().fromJson(json, IFAAGWRequest.class);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
