package com.valmeza.ifaa.bean;

import com.valmeza.core.data.GsonUtil;

/**
 * Gateway reply envelope: code ("0000" on success), msg, and bizContent (an IFAAResponse as a JSON
 * string).
 */
public class IFAAGWResponse {
    private String code;
    private String msg;
    private String bizContent;

    public String getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public String getBizContent() {
        return bizContent;
    }

    /**
     * No caller checks for null, so an unparsable or empty reply gives an empty response, whose
     * null code is not "0000".
     */
    public static IFAAGWResponse fromJson(String json) {
        IFAAGWResponse response = null;
        try {
            response = GsonUtil.getAllJson().fromJson(json, IFAAGWResponse.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return response != null ? response : new IFAAGWResponse();
    }
}
