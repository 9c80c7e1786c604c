package com.valmeza.ifaa.task;

import com.valmeza.ifaa.constants.Common;

/**
 * 接口交互回调
 *
 */
public interface ResponseHandler {
    /**
     *
     * @param status 请求返回码
     * @param responseString  返回报文
     * @param process 流程标识
     */
    void handleResponse(int status, String responseString, Common.IFAAProcess process);
}
