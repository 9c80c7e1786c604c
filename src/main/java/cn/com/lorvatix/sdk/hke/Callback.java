/*
 * Public listener for an asynchronous request: onResult receives its value, and onError receives
 * its HKEException.
 */
package cn.com.lorvatix.sdk.hke;

import cn.com.lorvatix.sdk.hke.util.PublicApi;

/**
 * 异步请求的结果回调
 */
@PublicApi
public interface Callback<T> {

    @PublicApi
    void onResult(T result);

    @PublicApi
    void onError(HKEException exception);
}
