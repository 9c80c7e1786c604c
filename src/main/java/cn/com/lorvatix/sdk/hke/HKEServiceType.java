package cn.com.lorvatix.sdk.hke;

import cn.com.lorvatix.sdk.hke.util.PublicApi;

/**
 * HKE服务类型. The ordinal is the environment the native library receives.
 */
@PublicApi
public enum HKEServiceType {
    PRODUCT
}
