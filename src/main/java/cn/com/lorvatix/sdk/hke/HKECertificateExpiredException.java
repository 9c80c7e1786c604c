/*
 * Exception for an expired certificate, carrying the caller's message under one fixed error code.
 */
package cn.com.lorvatix.sdk.hke;

import cn.com.lorvatix.sdk.hke.util.PublicApi;

/**
 * 证书过期异常
 */
@Deprecated
@PublicApi
public class HKECertificateExpiredException extends HKEException {

    @PublicApi
    public HKECertificateExpiredException(String message) {
        super(269160449, message);
    }
}
