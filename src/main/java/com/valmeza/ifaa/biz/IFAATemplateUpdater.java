/*
 * Builds a fingerprint update request in one call by passing the input message to a
 * FingerprintUpdateHandler created from the base info.
 */
package com.valmeza.ifaa.biz;

import com.valmeza.core.utils.MyLog;
import com.valmeza.core.utils.StringUtil;
import com.valmeza.ifaa.IFAABaseInfo;
import com.valmeza.ifaa.auth.FingerprintUpdateHandler;
import com.valmeza.ifaa.bean.IFAAResult;

/**
 * 指纹更新
 */
public class IFAATemplateUpdater {
    private FingerprintUpdateHandler mEtasTemplateUpdater;

    public IFAATemplateUpdater(IFAABaseInfo ifaaBaseInfo) {
        if (StringUtil.isNull(ifaaBaseInfo)) {
            MyLog.error("传入参数错误, ifaaBaseInfo == null");
            // On null base info the handler is never created, so templateUpdater has nothing to
            // call.
            return;
        }
        mEtasTemplateUpdater = new FingerprintUpdateHandler(ifaaBaseInfo);
    }

    /**
     * 更新指纹初始化
     *
     * @param data 输入报文
     * @return IFAA请求报文
     */
    public IFAAResult templateUpdater(String data) {
        return mEtasTemplateUpdater.buildUpdateRequest(data);
    }
}
