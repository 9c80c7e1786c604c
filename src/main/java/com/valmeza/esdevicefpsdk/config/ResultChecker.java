/*
 * Maps service result codes to a success flag and logs a message for each known error code.
 */
package com.valmeza.esdevicefpsdk.config;

import com.valmeza.core.utils.MyLog;

public class ResultChecker {
    /**
     * 异常代码
     * */
    public enum ResultCode {
        /**
         * Codes are matched as exact strings, so a code that differs in case or padding falls to
         * the unknown branch.
         */
        SUCCESS("0000"),
        ERR_WRONG_PARAM("E001"),
        ERR_RSA_DECRYPT("E002"),
        ERR_AES_DECRYPT("E003"),
        ERR_DB("E004"),
        ERR_GET_DEVICEID("E005");

        private final String value;
        ResultCode(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * Only the exact string "0000" returns true. A null code fails every equals check and is
     * logged as unknown, as is any unlisted value such as "E999".
     */
    public static boolean isSuccess(String code) {
        boolean isSuc = false;
        if (ResultCode.SUCCESS.getValue().equals(code)) {
            isSuc = true;
            MyLog.debug("服务器返回成功");
        } else {
            if (ResultCode.ERR_WRONG_PARAM.getValue().equals(code)) {
                MyLog.debug("参数异常");
            } else if (ResultCode.ERR_RSA_DECRYPT.getValue().equals(code)) {
                MyLog.debug("RSA解密失败");
            } else if (ResultCode.ERR_AES_DECRYPT.getValue().equals(code)) {
                MyLog.debug("AES解密失败");
            } else if (ResultCode.ERR_DB.getValue().equals(code)) {
                MyLog.debug("数据库异常");
            } else if (ResultCode.ERR_GET_DEVICEID.getValue().equals(code)) {
                MyLog.debug("获取设备ID失败");
            } else {
                MyLog.debug("未知异常: " + code);
            }
        }
        return isSuc;
    }
}
