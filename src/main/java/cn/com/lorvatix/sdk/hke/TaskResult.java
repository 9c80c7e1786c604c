package cn.com.lorvatix.sdk.hke;

/**
 * The value a task produced, and the listeners that receive it.
 */
class TaskResult<T> {
    private final T result;

    private TaskResult(T result) {
        this.result = result;
    }

    static <T> TaskResult<T> success(T result) {
        return new TaskResult<>(result);
    }

    T getResult() {
        return result;
    }

    interface SuccessListener<T> {
        void onSuccess(T result);
    }

    interface ErrorListener {
        void onError(HKEException error);
    }
}
