/*
 * Queued task passing the new password and its confirmation to the native setPassword. getResult()
 * runs only so that a native failure throws; the success listener then gets 0 rather than the
 * native value.
 */
package cn.com.lorvatix.sdk.hke;

/**
 * Calls the native setPassword; the result is always 0.
 */
class SetPasswordTask extends RequestTask<Integer> {
    private final String newPassword;
    private final String confirmPassword;

    SetPasswordTask(String newPassword, String confirmPassword, TaskResult.SuccessListener<Integer> successListener, TaskResult.ErrorListener errorListener) {
        super(successListener, errorListener);
        this.newPassword = newPassword;
        this.confirmPassword = confirmPassword;
    }

    @Override
    TaskResult<Integer> run(NativeApiConnection connection) throws HKEException {
        connection.setPassword(newPassword, confirmPassword).getResult();
        return TaskResult.success(0);
    }
}
