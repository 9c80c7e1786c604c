package cn.com.lorvatix.sdk.hke;

/**
 * Signs a business message with the device's certificate key. extData and extInfo take the
 * native msgId and bizName slots.
 */
class SignMessageTask extends RequestTask<String> {
    private final String bizContent;
    private final String selectedCertificate;
    private final String extData;
    private final String extInfo;

    SignMessageTask(String bizContent, String selectedCertificate, String extData, String extInfo,
                    TaskResult.SuccessListener<String> successListener, TaskResult.ErrorListener errorListener) {
        super(successListener, errorListener);
        this.bizContent = bizContent;
        this.selectedCertificate = selectedCertificate;
        this.extData = extData;
        this.extInfo = extInfo;
    }

    @Override
    TaskResult<String> run(NativeApiConnection connection) throws HKEException {
        return TaskResult.success(connection.signMessage(extData, extInfo, bizContent, selectedCertificate).getResult());
    }
}
