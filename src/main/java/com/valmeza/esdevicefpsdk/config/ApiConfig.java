/*
 * Mutable static settings: mode, where "ifaa" switches DeviceFpManager to local ids, and the
 * service base URL that the endpoint paths are appended to.
 */
package com.valmeza.esdevicefpsdk.config;

public class ApiConfig {

    /**
     * 网络请求地址
     * */
    public enum Endpoint {
        GET_DEVICEFP("/getDeviceFp"),
        UPDATE_DEVICEFP("/updateDeviceFp");

        private final String value;

        Endpoint(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    //指纹模式
    public static String mode = "defult";

    //设备指纹服务地址
    public static String baseUrl = "http://203.0.113.10:18095/devicefp";

}
