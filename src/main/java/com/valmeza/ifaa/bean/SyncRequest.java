/*
 * Plain holder for a sync request's key exchange, device-sync flag and cipher suite list, with no
 * logic beyond getters and setters.
 */
package com.valmeza.ifaa.bean;

public class SyncRequest {
    private KeyExchange keyExchange;
    private boolean isSyncDevice;
    private int[] cipherSuites;

    public KeyExchange getKeyExchange() {
        return keyExchange;
    }

    public void setKeyExchange(KeyExchange keyExchange) {
        this.keyExchange = keyExchange;
    }

    public boolean isSyncDevice() {
        return isSyncDevice;
    }

    public void setSyncDevice(boolean syncDevice) {
        isSyncDevice = syncDevice;
    }

    public int[] getCipherSuites() {
        return cipherSuites;
    }

    public void setCipherSuites(int[] cipherSuites) {
        // The array is stored by reference, so later edits by the caller change this request.
        this.cipherSuites = cipherSuites;
    }
}
