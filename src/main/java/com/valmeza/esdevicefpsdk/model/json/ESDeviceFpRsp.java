/*
 * Response body whose code, msg and deviceId are filled only by Gson in getESDeviceFpRspFromJson,
 * as the class has no setters.
 */
package com.valmeza.esdevicefpsdk.model.json;

import com.valmeza.core.data.GsonUtil;

/**
 * 设备指纹响应报文
 */
public class ESDeviceFpRsp {
    private String code;
    private String msg;
    private String deviceId;

    /**
     * @return 响应对象，报文不是JSON对象时返回null
     */
    public static ESDeviceFpRsp getESDeviceFpRspFromJson(String json) {
        try {
            return GsonUtil.getAllJson().fromJson(json, ESDeviceFpRsp.class);
        } catch (RuntimeException e) {
            return null;
        }
    }

    public String getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public String getDeviceId() {
        return deviceId;
    }
}
