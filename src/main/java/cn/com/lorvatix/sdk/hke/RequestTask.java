/*
 * Base for queued jobs. It holds the success and error listeners, an optional tag that
 * RequestQueue.cancel matches, and a cancel flag checked at delivery. Tag and flag are volatile
 * because caller threads set them while the worker reads them.
 */
package cn.com.lorvatix.sdk.hke;

/**
 * One job for the request queue: verify() runs first, then run() against the native connection;
 * a cancelled task delivers nothing.
 */
abstract class RequestTask<T> {
    private final TaskResult.SuccessListener<T> successListener;
    private final TaskResult.ErrorListener errorListener;
    private volatile String tag;
    private volatile boolean canceled;

    RequestTask(TaskResult.SuccessListener<T> successListener, TaskResult.ErrorListener errorListener) {
        this.successListener = successListener;
        this.errorListener = errorListener;
    }

    abstract TaskResult<T> run(NativeApiConnection connection) throws HKEException;

    /**
     * Defaults to no check; subclasses override it to fail before run is reached.
     */
    void verify() throws HKEException {
    }

    RequestTask<T> setTag(String tag) {
        this.tag = tag;
        return this;
    }

    String getTag() {
        return tag;
    }

    void cancel() {
        canceled = true;
    }

    boolean isCanceled() {
        return canceled;
    }

    void deliverResult(TaskResult<T> result) {
        if (!canceled && successListener != null) {
            // A null TaskResult delivers null to the success listener rather than throwing.
            successListener.onSuccess(result == null ? null : result.getResult());
        }
    }

    void deliverError(HKEException error) {
        if (!canceled && errorListener != null) {
            errorListener.onError(error);
        }
    }
}
