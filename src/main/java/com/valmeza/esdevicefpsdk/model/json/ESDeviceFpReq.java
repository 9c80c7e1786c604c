/*
 * Request body with two strings, key and data, which are set through setters and then serialized
 * by toJson with the shared Gson instance from GsonUtil.
 */
package com.valmeza.esdevicefpsdk.model.json;

import com.valmeza.core.data.GsonUtil;

/**
 * 设备指纹请求报文：RSA加密后的AES密钥和AES加密后的指纹数据，均为Base64
 */
public class ESDeviceFpReq {
    private String key;
    private String data;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String toJson() {
        return GsonUtil.getAllJson().toJson(this);
    }
}
