/*
 * Wraps one IfaaRegistrar built from the base info for deregistration. deregInit returns the
 * request message, and dereg hands the server's reply and the callback to the same registrar.
 */
package com.valmeza.ifaa.biz;

import com.valmeza.core.utils.MyLog;
import com.valmeza.core.utils.StringUtil;
import com.valmeza.ifaa.IFAABaseInfo;
import com.valmeza.ifaa.auth.IfaaRegistrar;
import com.valmeza.ifaa.bean.IFAAResult;

/**
 * 注销流程
 *
 */
public class IFAADeregister {
    private IfaaRegistrar mEtasDeregister;

    public IFAADeregister(IFAABaseInfo ifaaBaseInfo) {
        if (StringUtil.isNull(ifaaBaseInfo)) {
            MyLog.error("传入参数错误, ifaaBaseInfo == null");
            // Null input only logs an error; the registrar stays unset, and each later call
            // dereferences it.
            return;
        }
        mEtasDeregister = new IfaaRegistrar(ifaaBaseInfo);
    }

    /**
     * 注销初始化
     *
     * @return IFAA请求报文
     */
    public IFAAResult deregInit() {
        return mEtasDeregister.getDeregisterRequest();
    }

    /**
     * 注销响应处理
     *
     * @param data     服务端注销返回数据
     * @param callback 服务端交互回调
     */
    public void dereg(String data, IFAACallback callback) {
        mEtasDeregister.handleServerResponse(data, callback);
    }
}
