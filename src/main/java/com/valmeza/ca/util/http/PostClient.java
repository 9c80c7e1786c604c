/*
 * Posts a request's JSON body to the URL that the request supplies and reports the status code and
 * response text to a ResponseCallback. send stores the request and callback in instance fields and
 * then posts on the calling thread; sendAsync runs send on a new thread. Because those fields are
 * shared, overlapping calls on one PostClient can overwrite each other's request and callback.
 */
package com.valmeza.ca.util.http;

import com.valmeza.ca.cfca.ResponseCallback;
import com.valmeza.core.utils.MyLog;
import com.valmeza.ifaa.bean.IFAARequestBaseInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

public class PostClient {

    /**
     * The CA gateway's address, a setting every cfca task posts to.
     */
    public static String CA_URL = "https://gateway.example/direct-gateway";

    private ResponseCallback callback;

    private final int connectTimeout = 60 * 1000;
    private final int readTimeout = 60 * 1000;
    private final boolean useCaches = false;
    private final boolean doInput = true;
    private final boolean doOutput = true;
    private IFAARequestBaseInfo request = null;

    public PostClient() {
    }


    /**
     * Returns null when the URL is malformed or opening fails; post then throws on the null
     * connection, and its catch turns that into a 404 result.
     */
    private HttpURLConnection openConnection(String urlStr) {
        MyLog.info("------- url = " + urlStr);
        HttpURLConnection connection = null;
        try {
            URL url = new URL(urlStr);
            connection = (HttpURLConnection) url.openConnection();

            connection.setConnectTimeout(connectTimeout);
            connection.setReadTimeout(readTimeout);
            connection.setUseCaches(useCaches);
            connection.setDoInput(doInput);
            connection.setDoOutput(doOutput);
        } catch (IOException e) {
            MyLog.error("IfaaClientImpl openConnection error:" + e.getMessage());
        }

        return connection;
    }
    public void send(IFAARequestBaseInfo request, ResponseCallback callback) {
        this.request = request;
        this.callback = callback;
        post();
    }
    private void post() {
        StringBuilder responseSb = new StringBuilder();
        // Starts as 404 so that any path that never reaches getResponseCode reports 404.
        int responseCode = HttpURLConnection.HTTP_NOT_FOUND;
        HttpURLConnection connection = null;

        try {
            connection = openConnection(request.getUrl());
            connection.setRequestMethod("POST");
            // Content-Length counts bytes in the default charset, and the writer below uses that
            // same default, so the two agree.
            connection.setRequestProperty("Content-Length", String.valueOf(request.getSentData().getBytes().length));
            connection.setRequestProperty("content-type", "application/json");
            connection.setRequestProperty("Charset", "UTF-8");

            OutputStreamWriter out = new OutputStreamWriter(connection.getOutputStream());
            out.write(request.getSentData());
            out.flush();
            out.close();

            responseCode = connection.getResponseCode();

            // Only a 200 body is read; any other status reaches the callback with an empty
            // message.
            if (HttpURLConnection.HTTP_OK == responseCode) {
                InputStream is = connection.getInputStream();
                String readLine;
                BufferedReader responseReader = new BufferedReader(new InputStreamReader(is));
                while ((readLine = responseReader.readLine()) != null) {
                    // readLine drops line breaks, so a multi-line body arrives joined into one
                    // line.
                    responseSb.append(readLine);
                }
                responseReader.close();
            }
        } catch (Exception e) {
            MyLog.error("IfaaClientImpl post error" + e);
            // The error text is appended after any part of the body already read.
            responseSb.append(e.getMessage());
            responseCode = HttpURLConnection.HTTP_NOT_FOUND;
        }finally {
            if (connection != null) {
                connection.disconnect();
            }
            // Runs in finally, so the callback fires once per post, after disconnecting, on the
            // thread that called send.
            callback.onResponse(responseCode, responseSb.toString(), request.getIfaaProcess());
        }
    }

    public static void sendAsync(PostClient postClient, IFAARequestBaseInfo request, ResponseCallback responseCallback) {
        // Each call starts a fresh thread, so the callback runs on that worker thread and not on
        // the caller's thread.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                postClient.send(request, responseCallback);
            }
        });
        thread.start();
    }

}
