/*
 * Write-only holder: every field has a setter and none has a getter, so its values leave only
 * through toJson. Renaming a field therefore changes the JSON key the gateway receives.
 */
package com.valmeza.ifaa.bean;

import com.valmeza.core.data.GsonUtil;

/**
 * The IFAA request sent as a gateway bizContent. toJson writes the runtime class, so subclasses'
 * fields go out too.
 */
public class IFAARequest {
    /**
     * Unset String fields stay null; whether they appear in the JSON depends on how GsonUtil
     * configures Gson.
     */
    private String ver;
    private String transId;
    private String transPayload;
    private String transType;
    private String userId;
    private String packageId;
    private String platform;
    private String deviceId;
    /**
     * A primitive int, so an authType that was never set is 0 rather than absent and is still
     * written out by toJson.
     */
    private int authType;
    private String ifaaVer;
    private String ifaaMsg;
    private String token;
    private String syncRequest;

    public void setVer(String ver) {
        this.ver = ver;
    }

    public void setTransId(String transId) {
        this.transId = transId;
    }

    public void setTransPayload(String transPayload) {
        this.transPayload = transPayload;
    }

    public void setTransType(String transType) {
        this.transType = transType;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setPackageId(String packageId) {
        this.packageId = packageId;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setAuthType(int authType) {
        this.authType = authType;
    }

    public void setIfaaVer(String ifaaVer) {
        this.ifaaVer = ifaaVer;
    }

    public void setIfaaMsg(String ifaaMsg) {
        this.ifaaMsg = ifaaMsg;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setSyncRequest(String syncRequest) {
        this.syncRequest = syncRequest;
    }

    public String toJson() {
        return GsonUtil.getAllJson().toJson(this);
    }
}
