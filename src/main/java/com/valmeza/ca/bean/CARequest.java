/*
 * Extends the inherited request bean with a few extra string fields and rebuilds an instance from
 * JSON text through GsonUtil's shared Gson instance.
 */
package com.valmeza.ca.bean;

import com.valmeza.core.data.GsonUtil;
import com.valmeza.ifaa.bean.IFAARequest;

public class CARequest extends IFAARequest {

    public String getCfca() {
        return cfca;
    }

    public void setCfca(String cfca) {
        this.cfca = cfca;
    }

    private String cfca;
    private String logId;

    public String getLogId() {
        return logId;
    }

    public void setLogId(String logId) {
        this.logId = logId;
    }
    private String signData;

    public String getSignData() {
        return signData;
    }

    public void setSignData(String signData) {
        this.signData = signData;
    }

    /**
     * 字符串转 CARequest对象
     */
    public static CARequest fromJson(String caString) {
        CARequest caRequest = null;
        try {
            // Any parse failure is printed and swallowed, so callers get null instead of an
            // exception; Gson also returns null for null or empty input.
            caRequest = GsonUtil.getAllJson().fromJson(caString
                    , CARequest.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return caRequest;
    }
}
