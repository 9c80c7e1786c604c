/*
 * Wraps a caller-supplied fingerprint-position update message into an IFAAResult: a blank message
 * gives a client error, and any other message is logged and passed back unchanged as the success
 * payload.
 */
package com.valmeza.ifaa.auth;

import com.valmeza.core.utils.MyLog;
import com.valmeza.core.utils.StringUtil;
import com.valmeza.ifaa.IFAABaseInfo;
import com.valmeza.ifaa.IFAACommon;
import com.valmeza.ifaa.bean.IFAAResult;

public class FingerprintUpdateHandler {


    private IFAABaseInfo baseInfo = null;

    /**
     * A null argument is logged and leaves baseInfo null, so construction never throws.
     */
    public FingerprintUpdateHandler(IFAABaseInfo ifaaBaseInfo) {
        if (StringUtil.isNull(ifaaBaseInfo)) {
            MyLog.error("传入参数错误, ifaaBaseInfo == null");
            return;
        }
        this.baseInfo = ifaaBaseInfo;
    }

    public IFAAResult buildUpdateRequest(String ifaaMessage) {
        IFAAResult ifaaResult = null;
        if (StringUtil.isBlank(ifaaMessage)) {
            ifaaResult = new IFAAResult(IFAACommon.IFAA_CLIENT_ERROR, "传入数据 ifaaMessage 为空");
            MyLog.error("传入数据 ifaaMessage 为空");
        } else {
            MyLog.debug("更新指位请求 ifaaMessage is : \n" + ifaaMessage);
            // No encoding or validation happens here; the exact input string becomes the result
            // message.
            ifaaResult = new IFAAResult(IFAACommon.IFAA_SUCCESS, ifaaMessage);
        }


        return ifaaResult;
    }
}
