/*
 * Holds the request fields and makes one native requestServerRandom call on the worker. The call's
 * string result goes to the success listener. The encrypted flag chooses which of two native slots
 * receives data; the subclasses only choose that flag and the ip.
 */
package cn.com.lorvatix.sdk.hke;

/**
 * Requests a server random. The native call's slots: userId, msgId, bizName, selectedCertificate,
 * dataForSignature (plain data), userProvidedData (ip), pinCodeData (unused), userProvidedInfo
 * (extInfo), extDataJson (extData), complexData (encrypted data), userProvidedData1 (unused).
 */
class ServerRandomTask extends RequestTask<String> {
    private final String accountRealId;
    private final String msgId;
    private final String bizName;
    private final String serialNumber;
    private final String data;
    private final String ip;
    /**
     * True sends data as complexData with an empty dataForSignature; false does the reverse.
     */
    private final boolean encrypted;
    private final String extData;
    private final String extInfo;

    ServerRandomTask(String accountRealId, String msgId, String bizName, String serialNumber, String dataForSignature,
                     String extData, String extInfo, TaskResult.SuccessListener<String> successListener, TaskResult.ErrorListener errorListener) {
        // The short form sends an empty ip and treats data as plain data to sign.
        this(accountRealId, msgId, bizName, serialNumber, dataForSignature, "", false, extData, extInfo, successListener, errorListener);
    }

    ServerRandomTask(String accountRealId, String msgId, String bizName, String serialNumber, String data, String ip, boolean encrypted,
                     String extData, String extInfo, TaskResult.SuccessListener<String> successListener, TaskResult.ErrorListener errorListener) {
        super(successListener, errorListener);
        this.accountRealId = accountRealId;
        this.msgId = msgId;
        this.bizName = bizName;
        this.serialNumber = serialNumber;
        this.data = data;
        this.ip = ip;
        this.encrypted = encrypted;
        this.extData = extData;
        this.extInfo = extInfo;
    }

    @Override
    TaskResult<String> run(NativeApiConnection connection) throws HKEException {
        // Empty strings fill pinCodeData, userProvidedData1 and whichever data slot is not chosen.
        // For example, encrypted with data "X" sends dataForSignature "" and complexData "X".
        return TaskResult.success(connection.requestServerRandom(accountRealId, msgId, bizName, serialNumber,
                encrypted ? "" : data, ip, "", extInfo, extData, encrypted ? data : "", "").getResult());
    }
}
