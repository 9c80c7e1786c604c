/*
 * Queries status in two steps through one RegistrationHandler. checkStatusInit starts the check
 * and returns the request message, and checkStatus parses the server's reply into a result.
 */
package com.valmeza.ifaa.biz;

import com.valmeza.core.utils.MyLog;
import com.valmeza.core.utils.StringUtil;
import com.valmeza.ifaa.IFAABaseInfo;
import com.valmeza.ifaa.auth.RegistrationHandler;
import com.valmeza.ifaa.bean.IFAAResult;

/**
 * 流程查询
 *
 */
public class IFAAStatus {
    private RegistrationHandler mEtasStatus;

    public IFAAStatus(IFAABaseInfo ifaaBaseInfo) {
        if (StringUtil.isNull(ifaaBaseInfo)) {
            MyLog.error("传入参数错误, ifaaBaseInfo == null");
            // Without base info only an error is logged, and the handler stays null for both
            // methods.
            return;
        }
        mEtasStatus = new RegistrationHandler(ifaaBaseInfo);
    }

    /**
     * 进行查询流程初始化
     *
     * @return IFAA请求报文
     */
    public IFAAResult checkStatusInit() {
        return mEtasStatus.startStatusCheck();
    }

    /**
     * IFAA查询流程的响应处理
     *
     * @param data IFAA查询返回的报文
     * @return 查询结果
     */
    public IFAAResult checkStatus(String data) {
        return mEtasStatus.parseServerResponse(data);
    }
}
