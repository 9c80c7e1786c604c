/*
 * Runs the native download first; only if it succeeds does it read the library's certificate list.
 * A null or empty list raises NO_CERTIFICATE with its localized message, which the queue hands to
 * the error listener.
 */
package cn.com.lorvatix.sdk.hke;

import cn.com.lorvatix.sdk.hke.data.CFCACertificate;
import cn.com.lorvatix.sdk.hke.util.Constants;

import java.util.List;

/**
 * Downloads a certificate for the device key and returns the newest one the library holds.
 */
class DownloadCertificateTask extends RequestTask<CFCACertificate> {

    DownloadCertificateTask(TaskResult.SuccessListener<CFCACertificate> successListener, TaskResult.ErrorListener errorListener) {
        super(successListener, errorListener);
    }

    @Override
    TaskResult<CFCACertificate> run(NativeApiConnection connection) throws HKEException {
        connection.downloadCertificate().getResult();
        List<CFCACertificate> certificates = connection.getCertificates();
        if (certificates == null || certificates.isEmpty()) {
            throw new HKEException(Constants.NO_CERTIFICATE, Constants.getErrorMessage(Constants.NO_CERTIFICATE));
        }
        // Takes the last list element: with three certificates, index 2 is returned.
        return TaskResult.success(certificates.get(certificates.size() - 1));
    }
}
