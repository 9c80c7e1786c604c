/*
 * Produces a device id for a user, either derived locally on the device or issued by a remote
 * fingerprint service. getDeviceId chooses the source from ApiConfig.mode. In the default mode it
 * returns the stored id at once and refreshes it on a background thread; when no id is stored, it
 * blocks on requestDeviceFp instead. requestDeviceFp collects fingerprint JSON and skips the
 * network call when the JSON matches the stored copy; otherwise sendEncrypted encrypts it and
 * posts it. parseResponse then saves the fingerprint and any new id, and lastFpJson carries the
 * collected JSON from requestDeviceFp to parseResponse.
 */
package com.valmeza.esdevicefpsdk;

import android.content.Context;
import android.util.Base64;

import com.valmeza.core.utils.MyLog;
import com.valmeza.core.utils.StringUtil;
import com.valmeza.esdevicefpsdk.config.ApiConfig;
import com.valmeza.esdevicefpsdk.config.ResultChecker;
import com.valmeza.esdevicefpsdk.crypto.KeyExchangeHelper;
import com.valmeza.esdevicefpsdk.util.CustomDeviceId;
import com.valmeza.esdevicefpsdk.util.DeviceIdStore;
import com.valmeza.esdevicefpsdk.util.HttpUtil;
import com.valmeza.esdevicefpsdk.util.SoterIdUtil;
import com.valmeza.esdevicefpsdk.model.json.DeviceFp;
import com.valmeza.esdevicefpsdk.model.json.ESDeviceFpReq;
import com.valmeza.esdevicefpsdk.model.json.ESDeviceFpRsp;

public class DeviceFpManager {

    /**
     * Fingerprint JSON from the latest requestDeviceFp call, taken before the id is set;
     * parseResponse saves it locally only after the server reports success.
     */
    private String lastFpJson;
    private static volatile DeviceFpManager instance;
    private DeviceIdStore deviceIdStore;
    private Context context;


    /**
     * Gets the process-wide DeviceIdStore and initialises logging; the context is kept for
     * fingerprint collection.
     */
    public DeviceFpManager(Context context) {
        this.context = context;
        this.deviceIdStore = DeviceIdStore.getInstance(context);
        MyLog.init(context);
    }

    /**
     * 获取设备id
     *
     * @param userId
     * @return
     */
    public String getDeviceId(final String userId){
        MyLog.debug(">> ESDeviceFpManagerInit");
        final String deviceId;
        //返回自定义设备号
        if ("ifaa".equals(ApiConfig.mode)) {
            // In ifaa mode the id comes from the device-derived custom id and no request is made;
            // the result may be null when the device gives no bytes.
            deviceId = CustomDeviceId.getCustomId(context);
        } else {
            //返回沙盒设备号
            deviceId = deviceIdStore.getDeviceId();
            //如果本地有deviceId，创建新线程，发请求，更新deviceId
            if (!StringUtil.isBlank(deviceId)) {
                // The stored id is returned immediately. The refresh result is discarded, but a
                // successful response still updates the store for the next call.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        requestDeviceFp(userId, deviceId);
                    }
                }).start();
                //否则当前线程发请求，更新deviceId
            } else {
                // With no stored id the caller waits for the network and gets the server-issued
                // id, or null. A blank but non-null stored id still takes the update branch in
                // requestDeviceFp.
                return requestDeviceFp(userId, deviceId);
            }
        }
        return deviceId;
    }

    /**
     * 请求更新deviceId
     *
     * @param userId
     */
    private String requestDeviceFp(String userId, String deviceId) {
        //默认请求服务端接口
        ApiConfig.Endpoint endpoint = ApiConfig.Endpoint.GET_DEVICEFP;
        DeviceFp fp = new DeviceFp(context);
        fp.setUserId(userId);
        //获取所有设备指纹信息
        lastFpJson = fp.toJson();
        //获取存在本地的设备指纹信息
        String deviceData = deviceIdStore.getDeviceData();
        //本地已有deviceId
        if (deviceId != null) {
            //如果本地指纹与现在获取的指纹不相符，请求更新deviceId
            if (deviceData == null ||
                    !deviceData.equals(lastFpJson)) {
                // The id is added only after lastFpJson was taken, so the comparison copy stays
                // free of the id while the request carries it.
                fp.setDeviceId(deviceId);
                endpoint = ApiConfig.Endpoint.UPDATE_DEVICEFP;
            } else {
                // Unchanged fingerprint: nothing is sent, and null is returned, which the
                // background caller ignores.
                return null;
            }
        }
        // Reached either for a first registration (deviceId null, GET_DEVICEFP) or for an update
        // with a changed fingerprint (UPDATE_DEVICEFP).
        return sendEncrypted(fp.toJson(), endpoint.getValue());
    }

    /**
     * 加密并发送请求
     *
     * @param json
     * @param endpoint
     * @return
     */
    private String sendEncrypted(String json, String endpoint) {
        ESDeviceFpReq esDeviceFpReq = new ESDeviceFpReq();
        // A new helper per call, so every request uses a fresh random 32-byte AES key, wrapped by
        // createKeyExchange from the same instance.
        KeyExchangeHelper keyExchangeHelper = new KeyExchangeHelper();
        //AES加密指纹信息
        byte[] data = keyExchangeHelper.aesEncrypt(json);
        // Stays null when AES encryption fails, so the caller sees null.
        String body = null;
        //加密成功
        if (data != null && data.length >= 1) {
            //RSA加密后的AES密钥
            String key = keyExchangeHelper.createKeyExchange();
            //加密数据Base64编码
            String encodeData = Base64.encodeToString(data, Base64.DEFAULT);
            esDeviceFpReq.setKey(key);
            esDeviceFpReq.setData(encodeData);
            // HttpUtil.post below throws RuntimeException on a network failure. Nothing here
            // catches it, so it reaches getDeviceId's caller or ends the background thread.
            MyLog.debug(">>>>>>esDeviceFpReq:" + esDeviceFpReq.toJson());
            //发送数据给服务端
            String url = ApiConfig.baseUrl + endpoint;
            //响应数据
            String respBody = HttpUtil.post(url,  esDeviceFpReq.toJson());
            //解析响应
            body = parseResponse(respBody);
        } else {
            MyLog.error("AES加密失败");
        }
        return body;
    }


    /**
     * 解析响应
     *
     * @param respBody
     * @return
     */
    private String parseResponse(String respBody) {
        String deviceId;
        // Returns null for an empty body, an unparsable body or a failure code. On success it
        // returns the new id, or the stored id when the response carries none.
        if (StringUtil.isBlank(respBody)) {
            MyLog.error("服务器返回报文为空");
        } else {
            ESDeviceFpRsp esDeviceFpRsp = ESDeviceFpRsp.getESDeviceFpRspFromJson(respBody);
            if (esDeviceFpRsp == null) {
                MyLog.error("服务器返回报文有误，反序列化失败\n resp:" + respBody);
                return null;
            }
            // The fingerprint is saved only on success, so a failed call keeps the old copy and
            // the next call sends the update again.
            if (ResultChecker.isSuccess(esDeviceFpRsp.getCode())) {
                //请求成功
                //保存设备指纹信息到本地
                deviceIdStore.saveDeviceData(lastFpJson);
                //更新deviceid
                deviceId = esDeviceFpRsp.getDeviceId();
                if (!StringUtil.isBlank(deviceId)) {
                    //保存新deviceid
                    deviceIdStore.saveDeviceId(deviceId);
                    return deviceId;
                } else {
                    //获取本地设备id
                    deviceId = deviceIdStore.getDeviceId();
                    return deviceId;
                }
            } else {
                MyLog.error("服务器错误" + esDeviceFpRsp.getMsg());
            }
        }
        return null;
    }

    /**
     * Warms up the custom id and SoterIdUtil; the custom id value is discarded here.
     */
    public static void init(Context context) {
        //初始化
        CustomDeviceId.getCustomId(context);
        SoterIdUtil.init(context);
    }

}
