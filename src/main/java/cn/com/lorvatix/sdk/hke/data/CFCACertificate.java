/*
 * Immutable public pair of serial number and Base64 content, set in the constructor with no
 * parsing or checks. DownloadCertificateTask delivers one of these.
 */
package cn.com.lorvatix.sdk.hke.data;

import cn.com.lorvatix.sdk.hke.util.PublicApi;

/**
 * 证书: serial number in hex and the DER content in Base64.
 */
@PublicApi
public class CFCACertificate {
    private final String serialNumber;
    private final String contentBase64;

    public CFCACertificate(String serialNumber, String contentBase64) {
        this.serialNumber = serialNumber;
        this.contentBase64 = contentBase64;
    }

    @PublicApi
    public String getSerialNumber() {
        return serialNumber;
    }

    @PublicApi
    public String getContentBase64() {
        return contentBase64;
    }
}
