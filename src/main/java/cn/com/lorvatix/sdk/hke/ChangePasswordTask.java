/*
 * Queued task that sends the old and new password and two extra strings to the native
 * changePassword. getResult() is called only so that a failed native outcome throws and reaches
 * the error listener. Its value is dropped, and the success listener gets 0.
 */
package cn.com.lorvatix.sdk.hke;

/**
 * Calls the native changePassword; the result is always 0.
 */
class ChangePasswordTask extends RequestTask<Integer> {
    private final String oldPassword;
    private final String newPassword;
    private final String extra1;
    private final String extra2;

    ChangePasswordTask(String oldPassword, String newPassword, String extra1, String extra2, TaskResult.SuccessListener<Integer> successListener, TaskResult.ErrorListener errorListener) {
        super(successListener, errorListener);
        this.oldPassword = oldPassword;
        this.newPassword = newPassword;
        this.extra1 = extra1;
        this.extra2 = extra2;
    }

    @Override
    TaskResult<Integer> run(NativeApiConnection connection) throws HKEException {
        connection.changePassword(oldPassword, newPassword, extra1, extra2).getResult();
        return TaskResult.success(0);
    }
}
