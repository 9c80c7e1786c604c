/*
 * init calls SoterManager.getInstance and discards the result, and getSoterId calls it again and
 * returns that object's getCpuId value.
 */
package com.valmeza.esdevicefpsdk.util;

import android.content.Context;

import com.valmeza.esdevicefpsdk.soter.SoterManager;

public class SoterIdUtil {

    /**
     * 提前连接Soter服务
     */
    public static void init(Context context) {
        SoterManager.getInstance(context);
    }

    /**
     * @return Soter的cpu_id，设备不支持时返回null
     */
    public static String getSoterId(Context context) {
        return SoterManager.getInstance(context).getCpuId();
    }
}
