/*
 * Fixes encrypted to true in ServerRandomTask. The encrypted data therefore goes to the native
 * complexData slot, the plain-data slot gets an empty string, and ip goes to userProvidedData.
 */
package cn.com.lorvatix.sdk.hke;

/**
 * Server random for encrypted data, with the client's ip.
 */
class EncryptedServerRandomExtTask extends ServerRandomTask {

    EncryptedServerRandomExtTask(String accountRealId, String msgId, String bizName, String serialNumber, String encryptedData, String ip,
                                 String extData, String extInfo, TaskResult.SuccessListener<String> successListener, TaskResult.ErrorListener errorListener) {
        super(accountRealId, msgId, bizName, serialNumber, encryptedData, ip, true, extData, extInfo, successListener, errorListener);
    }
}
