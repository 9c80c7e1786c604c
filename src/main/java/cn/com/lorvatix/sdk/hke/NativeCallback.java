package cn.com.lorvatix.sdk.hke;

/**
 * Marks the class whose native methods the "hke" library implements.
 */
interface NativeCallback {
}
