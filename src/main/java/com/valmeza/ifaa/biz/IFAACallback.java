/*
 * Receives AuthStatusCode updates and the IFAAResult of an IFAA operation.
 */
package com.valmeza.ifaa.biz;

import com.valmeza.ifaa.AuthStatusCode;
import com.valmeza.ifaa.bean.IFAAResult;

public interface IFAACallback {
    void onStatus(AuthStatusCode authStatusCode);

    void onResult(IFAAResult ifaaResult);
}
