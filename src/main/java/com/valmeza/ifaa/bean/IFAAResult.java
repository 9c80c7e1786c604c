/*
 * A code and message pair, set once in the constructor and only read afterwards.
 */
package com.valmeza.ifaa.bean;

public class IFAAResult {
    private String code;
    private String msg;

    public IFAAResult(String code, String msg) {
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
