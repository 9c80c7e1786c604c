package com.valmeza.ca.constants;

import cn.com.lorvatix.sdk.hke.HKEServiceType;

/**
 * All users of this constant target the production service environment.
 */
public class HkeServiceTypes {
    /**
     * 生产环境服务类型
     */
    public static final HKEServiceType productServiceType = HKEServiceType.PRODUCT;

    /**
     * The one HKE credential pair every task initialises the SDK with.
     */
    public static final String HKE_APP_ID = "YOUR_HKE_ORG_ID";
    public static final String HKE_APP_SECRET = "YOUR_HKE_APP_NAME";
}
