/*
 * Puts the server's error code string in the message, under one fixed numeric error code.
 */
package cn.com.lorvatix.sdk.hke;

import cn.com.lorvatix.sdk.hke.util.PublicApi;

@PublicApi
public class FingerprintServerException extends HKEException {

    @PublicApi
    public FingerprintServerException(String errorCode) {
        super(823192, errorCode);
    }
}
