/*
 * Drives registration through one IfaaAuthFlow created from the base info, forwarding each step.
 * regInit builds the request, register processes the server reply with a callback, regFinish
 * processes the token reply, and sendAuthStatusCodeComplete notifies completion. The same flow
 * object serves every step, so any state it keeps carries from one call to the next.
 */
package com.valmeza.ifaa.biz;

import com.valmeza.core.utils.MyLog;
import com.valmeza.core.utils.StringUtil;
import com.valmeza.ifaa.IFAABaseInfo;
import com.valmeza.ifaa.auth.IfaaAuthFlow;
import com.valmeza.ifaa.bean.IFAAResult;

/**
 * 注册流程
 *
 */
public class IFAARegister {
    private IfaaAuthFlow mEtasRegister;

    public IFAARegister(IFAABaseInfo ifaaBaseInfo) {
        if (StringUtil.isNull(ifaaBaseInfo)) {
            MyLog.error("传入参数错误, ifaaBaseInfo == null");
            return;
        }
        mEtasRegister = new IfaaAuthFlow(ifaaBaseInfo);
    }

    /**
     * 注册初始化
     *
     * @return IFAA请求报文
     */
    public IFAAResult regInit() {
        return mEtasRegister.buildRegisterRequest();
    }

    /**
     * 注册响应处理
     *
     * @param data     服务端注册返回数据
     * @param callback 服务端交互回调
     */
    public void register(String data, IFAACallback callback) {
        mEtasRegister.processRegisterResponse(data, callback);
    }


    /**
     * 注册完成处理
     *
     * @param data 服务端返回数据
     * @return 处理结果
     */
    public IFAAResult regFinish(String data) {
        return mEtasRegister.processTokenResponse(data);
    }

    /**
     * 发送认证状态码完成
     */
    public void sendAuthStatusCodeComplete() {
        mEtasRegister.notifyAuthComplete();
    }
}
