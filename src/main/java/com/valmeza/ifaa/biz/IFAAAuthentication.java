/*
 * Forwards each authentication step to one AuthProcessor built from the given base info. authInit
 * produces the request message, auth passes the server reply and a callback on, and
 * sendAuthStatusCodeComplete signals completion.
 */
package com.valmeza.ifaa.biz;

import com.valmeza.core.utils.MyLog;
import com.valmeza.core.utils.StringUtil;
import com.valmeza.ifaa.IFAABaseInfo;
import com.valmeza.ifaa.auth.AuthProcessor;
import com.valmeza.ifaa.bean.IFAAResult;

/**
 * 认证流程
 *
 */
public class IFAAAuthentication {
    private AuthProcessor mEtasAuthentication;

    public IFAAAuthentication(IFAABaseInfo ifaaBaseInfo) {
        if (StringUtil.isNull(ifaaBaseInfo)) {
            MyLog.error("传入参数错误, ifaaBaseInfo == null");
            // Callers must pass non-null info: on null only an error is logged and the processor
            // stays null, yet each method here dereferences it.
            return;
        }
        mEtasAuthentication = new AuthProcessor(ifaaBaseInfo);
    }

    /**
     * 认证初始化
     *
     * @return IFAA请求报文
     */
    public IFAAResult authInit() {
        return mEtasAuthentication.checkSupport();
    }

    /**
     * 认证响应处理
     *
     * @param data     服务端认证返回数据
     * @param callback 回调处理
     */
    public void auth(String data, IFAACallback callback) {
        mEtasAuthentication.handleServerResponse(data, callback);
    }

    /**
     * 发送认证状态码完成
     */
    public void sendAuthStatusCodeComplete() {
        mEtasAuthentication.sendAuthStatusCodeComplete();
    }

}
