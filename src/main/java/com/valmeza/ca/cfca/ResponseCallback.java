/*
 * Receives a post's HTTP status code, its response or error text, and the request's process.
 */
package com.valmeza.ca.cfca;

import com.valmeza.ifaa.constants.Common;

public interface ResponseCallback {
    void onResponse(int resultCode,String resultMsg, Common.IFAAProcess ifaaProcess);
}
