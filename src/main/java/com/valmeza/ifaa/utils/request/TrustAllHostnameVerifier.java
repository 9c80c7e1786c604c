/*
 * Hostname verifier whose verify returns true for any hostname and session without inspecting
 * either.
 */
package com.valmeza.ifaa.utils.request;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

public class TrustAllHostnameVerifier implements HostnameVerifier {
    @Override
    public boolean verify(String hostname, SSLSession session) {
        return true;
    }
}
