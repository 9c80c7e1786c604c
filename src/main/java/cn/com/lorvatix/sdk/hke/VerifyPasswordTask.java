/*
 * Queued task passing the old password and a confirmation to the native verifyPassword.
 * getResult() runs only so that a failure throws to the error listener; on success the listener
 * gets 0.
 */
package cn.com.lorvatix.sdk.hke;

/**
 * Calls the native verifyPassword; the result is always 0.
 */
class VerifyPasswordTask extends RequestTask<Integer> {
    private final String oldPassword;
    private final String confirmPassword;

    VerifyPasswordTask(String oldPassword, String confirmPassword, TaskResult.SuccessListener<Integer> successListener, TaskResult.ErrorListener errorListener) {
        super(successListener, errorListener);
        this.oldPassword = oldPassword;
        this.confirmPassword = confirmPassword;
    }

    @Override
    TaskResult<Integer> run(NativeApiConnection connection) throws HKEException {
        connection.verifyPassword(oldPassword, confirmPassword).getResult();
        return TaskResult.success(0);
    }
}
