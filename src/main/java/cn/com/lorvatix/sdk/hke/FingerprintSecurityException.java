/*
 * Exception with one fixed error code whose message comes from Constants.getErrorMessage for that
 * same code, looked up at construction.
 */
package cn.com.lorvatix.sdk.hke;

import cn.com.lorvatix.sdk.hke.util.Constants;
import cn.com.lorvatix.sdk.hke.util.PublicApi;

@PublicApi
public class FingerprintSecurityException extends HKEException {

    @PublicApi
    public FingerprintSecurityException() {
        super(269090818, Constants.getErrorMessage(269090818));
    }
}
