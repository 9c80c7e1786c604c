/*
 * Mutable holder for a face-capture outcome: a result code and message plus two strings of face
 * data and face environment data, filled through setters and read back through getters.
 */
package com.valmeza.ctid.bean;

public class CTIDResult {
    private String code;
    private String msg;
    private String faceData;
    private String faceEnvData;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getFaceData() {
        return faceData;
    }

    public void setFaceData(String faceData) {
        this.faceData = faceData;
    }

    public String getFaceEnvData() {
        return faceEnvData;
    }

    public void setFaceEnvData(String faceEnvData) {
        this.faceEnvData = faceEnvData;
    }
}
