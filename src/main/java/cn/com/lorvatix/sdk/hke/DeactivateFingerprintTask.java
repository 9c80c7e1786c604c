/*
 * Queued task with no arguments. getResult() runs so that a native failure throws to the error
 * listener; on success the native value is dropped.
 */
package cn.com.lorvatix.sdk.hke;

/**
 * Calls the native deactivateFingerprint; the result is always 0.
 */
class DeactivateFingerprintTask extends RequestTask<Integer> {

    DeactivateFingerprintTask(TaskResult.SuccessListener<Integer> successListener, TaskResult.ErrorListener errorListener) {
        super(successListener, errorListener);
    }

    @Override
    TaskResult<Integer> run(NativeApiConnection connection) throws HKEException {
        connection.deactivateFingerprint().getResult();
        return TaskResult.success(0);
    }
}
