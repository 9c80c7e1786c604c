/*
 * Sends one JSON POST to the URL held by an IFAARequestBaseInfo and reports the HTTP status, the
 * body text and the request's IFAA process to a ResponseHandler. send stores the request and
 * callback in fields that post reads, so one HttpPoster carries one request at a time.
 * sendInBackground runs send on a new thread, and the callback then runs on that thread, not the
 * caller's. Every path, whether success, non-200 status or exception, ends in exactly one callback
 * call.
 */
package com.valmeza.ifaa.utils.request;

import com.valmeza.core.utils.MyLog;
import com.valmeza.ifaa.bean.IFAARequestBaseInfo;
import com.valmeza.ifaa.constants.Common;
import com.valmeza.ifaa.task.ResponseHandler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

public class HttpPoster {
    private final int connectTimeout = 60000;
    private final int readTimeout = 60000;
    private final boolean useCaches = false;
    private final boolean doInput = true;
    private final boolean doOutput = true;
    private ResponseHandler callback;
    private IFAARequestBaseInfo requestInfo = null;

    /**
     * Returns a connection with 60-second connect and read timeouts, no caching, and both input
     * and output enabled. On failure it logs and returns null or a partly set connection, and post
     * then fails inside its own try and reports a 404.
     */
    private HttpURLConnection openConnection(String urlString) {
        MyLog.info("------- url = " + urlString);
        HttpURLConnection connection = null;
        try {
            URL url = new URL(urlString);
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(connectTimeout);
            connection.setReadTimeout(readTimeout);
            connection.setUseCaches(useCaches);
            connection.setDoInput(doInput);
            connection.setDoOutput(doOutput);
            String protocol = url.getProtocol();
            if ("https".equalsIgnoreCase(protocol)) {
                SSLContext sc = SSLContext.getInstance("TLS");
                // platform trust managers verify the server certificate
                sc.init(null, null,
                        new SecureRandom());
                // Replaces the process-wide default SSL socket factory, which every HTTPS
                // connection created from then on uses, not just this client's.
                HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
            }

        } catch (IOException | KeyManagementException
                | NoSuchAlgorithmException e) {
            MyLog.error("IfaaClientImpl openConnection error:"
                    + e.getMessage());
        }
        return connection;
    }

    public void send(IFAARequestBaseInfo ifaaRequestInfo, ResponseHandler callback) {
        this.requestInfo = ifaaRequestInfo;
        this.callback = callback;
        post();
    }

    private void post() {
        HttpURLConnection connection = null;
        StringBuilder response = new StringBuilder();
        // Starts at 404, so any failure before a real status is read is reported as 404.
        int statusCode = HttpURLConnection.HTTP_NOT_FOUND;

        try {
            connection = openConnection(requestInfo.getUrl());
            connection.setRequestMethod("POST");

            // Length counts bytes in the platform default charset, the same charset the
            // OutputStreamWriter below uses, so the header matches the bytes written.
            connection.setRequestProperty("Content-Length",
                    String.valueOf(requestInfo.getSentData()
                            .getBytes().length));
            connection.setRequestProperty("content-type", "application/json");
            connection.setRequestProperty("Charset","UTF-8");
            OutputStreamWriter outWriter = new OutputStreamWriter(
                    connection.getOutputStream());
            outWriter.write(requestInfo.getSentData());

            outWriter.flush();
            outWriter.close();

            // Sends the request and blocks until the status line arrives or the read timeout ends.
            statusCode = connection.getResponseCode();

            // The early return still runs the finally block, so the callback gets the real status
            // with an empty body.
            if (Common.ACCESS_SUCCESS != statusCode) {
                return;
            }

            InputStream in = connection.getInputStream();
            BufferedReader responseReader = new BufferedReader(
                    new InputStreamReader(in));
            String readLine = "";
            // readLine drops line breaks, so a multi-line body reaches the callback as one joined
            // string.
            while ((readLine = responseReader.readLine()) != null) {
                response.append(readLine);
            }
            responseReader.close();

        } catch (Exception e) {
            MyLog.error("IfaaClientImpl post error" + e);
            // The exception message becomes the body, and the status is forced to 404 even if a
            // real status had been read.
            response.append(e.getMessage());
            statusCode = HttpURLConnection.HTTP_NOT_FOUND;
        } finally {
            // The connection is released on every path, which also closes its streams.
            if (connection != null) {
                connection.disconnect();
            }
            // Runs on every path, on whatever thread called send.
            callback.handleResponse(statusCode, response.toString(), requestInfo.getIfaaProcess());
        }

    }

    /**
     * Starts a new thread per call, so the network call never blocks the caller. Passing a new
     * HttpPoster each time keeps concurrent requests from overwriting each other's stored request
     * and callback.
     */
    public static void sendInBackground(final HttpPoster poster, final IFAARequestBaseInfo ifaaRequestInfo,
                                        final ResponseHandler callback) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                poster.send(ifaaRequestInfo, callback);
            }
        });
        thread.start();
    }

}
