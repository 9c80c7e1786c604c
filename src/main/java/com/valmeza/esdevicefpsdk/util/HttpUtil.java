/*
 * Posts a JSON string to a URL and returns the response body, using OkHttp on API 23 and later and
 * the Apache client below it. post runs the chosen client on a new thread and waits for the
 * result, so the I/O runs off the calling thread while still blocking it. Each client returns null
 * on a non-success status or an I/O failure, and post throws RuntimeException when the task itself
 * fails.
 */
package com.valmeza.esdevicefpsdk.util;

import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class HttpUtil {

    /**
     * 根据安卓版本选择请求方式
     * @param url
     * @param request
     * @return
     */
    public static String post(final  String url, final String request) {
        String rtn = null;
        try {
            // get() below waits with no timeout. An exception inside the task, or an interrupt
            // while waiting, becomes a RuntimeException with a fixed message; the cause is only
            // printed.
            FutureTask<String> futureTask = new FutureTask<String>(new Callable<String>() {
                @Override
                public String call() {
                    return postByVersion();
                }


                public String postByVersion() {
                    // Build.VERSION_CODES.M is API level 23.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                        return postApache(url, request);
                    } else {
                        return postJson(url, request);
                    }


                }
            });
            new Thread(futureTask).start();
            rtn = futureTask.get();
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException("网络访问错误");
        }
        return rtn;
    }

    /**
     * post
     * @param url URL
     * @param json 数据
     * @return 数据
     */
    public static String postJson(String url, String json) {

        // A new client on every call, so nothing is shared between requests.
        OkHttpClient okHttpClient = new OkHttpClient();


        final Request request = new Request.Builder()
                .url(url)
                .post(RequestBody.create(MediaType.parse("application/json; charset=utf-8"),
                        json))
                .build();
        try {
            Response response = okHttpClient.newCall(request).execute();
            // Any 2xx code returns the body, and string() reads and closes it. Other codes close
            // the response and return null, and a transport exception also gives null.
            if (response.isSuccessful()) {
                return response.body().string();
            }
            response.close();
        } catch (Exception e) {
              e.printStackTrace();
        }
        return null;



    }

    /**
     * 获取网络请求的结果
     * @param url 访问url
     * @param json 网络请求参数
     * @return 返回网络请求结果
     */
    private static String postApache(String url, String json) {
        //1 创建HttpPost对象 并传入地址
        HttpPost httpPost = new HttpPost(url);
        //2 创建请求实体
        StringEntity entity = null;
        try {
            // If the entity cannot be built it stays null and the request goes out with no body.
            entity = new StringEntity(json, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        if (entity != null) {
            //utf8编码
            entity.setContentEncoding("UTF-8");
            //json格式
            entity.setContentType("application/json");
        }
        //3 添加 请求参数
        httpPost.setEntity(entity);
        //4 创建HttpClient对象
        HttpClient httpClient = new DefaultHttpClient();
        //5 发起请求 创建HttpResponse对象
        HttpResponse httpResponse = null;

        try {
            httpResponse = httpClient.execute(httpPost);
        } catch (IOException e) {
            e.printStackTrace();
        }
        //6 若状态码为200 ok 解析数据
        if (httpResponse != null) {
            // Only exactly 200 counts here, so other 2xx codes give null, unlike in postJson.
            if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                //获取返回的数据
                String result = null;
                try {
                    result = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
                    //日志打印，输出数据
                    Log.e("HttpPost方式请求成功，返回数据如下：", result);
                    return result;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                Log.e("打印数据", "HttpPost方式请求失败" + httpResponse.getStatusLine().getStatusCode());
            }
        }
        return null;
    }
}
