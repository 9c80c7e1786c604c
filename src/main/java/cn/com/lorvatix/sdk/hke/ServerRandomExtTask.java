/*
 * Keeps encrypted false, so ServerRandomTask sends dataForSignature in the plain-data slot, an
 * empty complexData, and the given ip as userProvidedData.
 */
package cn.com.lorvatix.sdk.hke;

/**
 * Server random with the client's ip.
 */
class ServerRandomExtTask extends ServerRandomTask {

    ServerRandomExtTask(String accountRealId, String msgId, String bizName, String serialNumber, String dataForSignature, String ip,
                        String extData, String extInfo, TaskResult.SuccessListener<String> successListener, TaskResult.ErrorListener errorListener) {
        super(accountRealId, msgId, bizName, serialNumber, dataForSignature, ip, false, extData, extInfo, successListener, errorListener);
    }
}
