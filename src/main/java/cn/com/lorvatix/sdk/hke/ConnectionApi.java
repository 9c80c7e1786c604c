package cn.com.lorvatix.sdk.hke;

/**
 * What the queue and the APIs need from the native connection.
 */
interface ConnectionApi {

    TaskResult execute(RequestTask task) throws HKEException;

    String alias();
}
