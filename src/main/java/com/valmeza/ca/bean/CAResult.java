/*
 * Holds a code and message string pair, set in the constructor and only read through the two
 * getters.
 */
package com.valmeza.ca.bean;

public class CAResult {
    private String code;
    private String msg;

    public CAResult(String code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public String getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }
}
