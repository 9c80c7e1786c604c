package com.valmeza.ifaa.bean;

import com.valmeza.core.data.GsonUtil;

/**
 * The IFAA reply in a gateway bizContent: code, msg (Base64 of the IFAA message on success, else
 * the error text), token, unRegMsg and syncResponse.
 */
public class IFAAResponse {
    private String code;
    private String msg;
    private String token;
    private String unRegMsg;
    private String syncResponse;

    public String getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public String getToken() {
        return token;
    }

    public String getUnRegMsg() {
        return unRegMsg;
    }

    public String getSyncResponse() {
        return syncResponse;
    }

    /**
     * Returns null when the string cannot be parsed.
     */
    public static IFAAResponse fromJson(String json) {
        try {
            return GsonUtil.getAllJson().fromJson(json, IFAAResponse.class);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
