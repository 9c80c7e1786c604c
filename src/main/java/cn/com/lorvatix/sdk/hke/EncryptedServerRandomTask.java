/*
 * Same as the ip variant but sends an empty ip. With encrypted true, ServerRandomTask puts
 * encryptedData in complexData and leaves dataForSignature empty.
 */
package cn.com.lorvatix.sdk.hke;

/**
 * Server random for data that is already encrypted.
 */
class EncryptedServerRandomTask extends ServerRandomTask {

    EncryptedServerRandomTask(String accountRealId, String msgId, String bizName, String serialNumber, String encryptedData,
                              String extData, String extInfo, TaskResult.SuccessListener<String> successListener, TaskResult.ErrorListener errorListener) {
        super(accountRealId, msgId, bizName, serialNumber, encryptedData, "", true, extData, extInfo, successListener, errorListener);
    }
}
