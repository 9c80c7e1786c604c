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
}
