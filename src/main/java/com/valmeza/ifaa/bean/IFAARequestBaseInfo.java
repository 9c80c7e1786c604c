/*
 * Carries one outgoing request: the target URL, which starts as Common.IFAA_URL, the serialized
 * body, and a process tag. The tasks below compare that tag in handleResponse to recognise their
 * own reply.
 */
package com.valmeza.ifaa.bean;

import com.valmeza.ifaa.constants.Common;

/**
 * 请求结构信息 ，里面包括了请求地址、内容、标识（表明是注册还是认证的请求）
 *
 */
public class IFAARequestBaseInfo {
    private String url = Common.IFAA_URL;
    private String sentData;
    /**
     * Set by the constructor; DeregisterTask uses DEREG_REQ and UpdateFingerprintTask uses
     * MUITLFINGERS_AUTH_SENDRESP.
     */
    private Common.IFAAProcess ifaaProcess;

    public IFAARequestBaseInfo(String sentData, Common.IFAAProcess process) {
        this.sentData = sentData;
        this.ifaaProcess = process;
    }

    public Common.IFAAProcess getIfaaProcess() {
        return ifaaProcess;
    }

    public void setIfaaProcess(Common.IFAAProcess ifaaProcess) {
        this.ifaaProcess = ifaaProcess;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getSentData() {
        return sentData;
    }

    public void setSentData(String sentData) {
        this.sentData = sentData;
    }
}
