package com.valmeza.ifaa.bean;

import com.valmeza.core.data.GsonUtil;

/**
 * The caller's init JSON: transaction id and payload, and the gateway's appId, sign and timestamp,
 * which go unchanged into every gateway request.
 */
public class IFAAInitInfo {
    private String transId;
    private String transPayload;
    private String appId;
    private String sign;
    private String timestamp;

    public String getTransId() {
        return transId;
    }

    public String getTransPayload() {
        return transPayload;
    }

    public String getAppId() {
        return appId;
    }

    public String getSign() {
        return sign;
    }

    public String getTimestamp() {
        return timestamp;
    }

    /**
     * Returns null when the string cannot be parsed.
     */
    public static IFAAInitInfo fromJson(String json) {
        try {
            return GsonUtil.getAllJson().fromJson(json, IFAAInitInfo.class);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
