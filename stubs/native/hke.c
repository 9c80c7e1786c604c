/*
 * Stand-in for the native library "hke" (libhke.so) that cn.com.lorvatix.sdk.hke.NativeApiConnection
 * loads. Each native method forwards its arguments to host.HkeNative.call(name, args), a Java class
 * in stubs/host that does the work; the class is loaded through the calling object's class loader,
 * so under Robolectric it is the sandbox's copy, which sees the sandbox's JniResult.
 * Built by the Maven build with gcc (see pom.xml).
 */
#include <jni.h>
#include <stdarg.h>

static jobject forward(JNIEnv *env, jobject thiz, const char *name, int n, ...) {
    jclass classClass = (*env)->FindClass(env, "java/lang/Class");
    jclass loaderClass = (*env)->FindClass(env, "java/lang/ClassLoader");
    jobject loader = (*env)->CallObjectMethod(env, (*env)->GetObjectClass(env, thiz),
            (*env)->GetMethodID(env, classClass, "getClassLoader", "()Ljava/lang/ClassLoader;"));
    jclass target = (jclass) (*env)->CallObjectMethod(env, loader,
            (*env)->GetMethodID(env, loaderClass, "loadClass", "(Ljava/lang/String;)Ljava/lang/Class;"),
            (*env)->NewStringUTF(env, "host.HkeNative"));
    if ((*env)->ExceptionCheck(env)) {
        return NULL;
    }
    jobjectArray args = (*env)->NewObjectArray(env, n, (*env)->FindClass(env, "java/lang/Object"), NULL);
    va_list ap;
    va_start(ap, n);
    for (int i = 0; i < n; i++) {
        (*env)->SetObjectArrayElement(env, args, i, va_arg(ap, jobject));
    }
    va_end(ap);
    jmethodID call = (*env)->GetStaticMethodID(env, target, "call", "(Ljava/lang/String;[Ljava/lang/Object;)Ljava/lang/Object;");
    if (call == NULL) {
        return NULL;
    }
    return (*env)->CallStaticObjectMethod(env, target, call, (*env)->NewStringUTF(env, name), args);
}

static jobject box(JNIEnv *env, jint value) {
    jclass integerClass = (*env)->FindClass(env, "java/lang/Integer");
    return (*env)->CallStaticObjectMethod(env, integerClass,
            (*env)->GetStaticMethodID(env, integerClass, "valueOf", "(I)Ljava/lang/Integer;"), value);
}

#define FN(ret, name) JNIEXPORT ret JNICALL Java_cn_com_lorvatix_sdk_hke_NativeApiConnection_##name
#define S jstring

FN(void, initialize)(JNIEnv *env, jobject thiz, jobject context, S appId, S appSecret, S dataFilePath, S deviceId,
        S deviceBrand, jint environment, jint language) {
    forward(env, thiz, "initialize", 8, context, appId, appSecret, dataFilePath, deviceId, deviceBrand,
            box(env, environment), box(env, language));
}

FN(jstring, getFingerprintAlias)(JNIEnv *env, jobject thiz) {
    return (jstring) forward(env, thiz, "getFingerprintAlias", 0);
}

FN(jstring, getFingerprintAuthInfo)(JNIEnv *env, jobject thiz) {
    return (jstring) forward(env, thiz, "getFingerprintAuthInfo", 0);
}

FN(jobject, authenticate)(JNIEnv *env, jobject thiz, S jwt) {
    return forward(env, thiz, "authenticate", 1, jwt);
}

FN(jobject, activateFingerprint)(JNIEnv *env, jobject thiz, S publicKey, S signature) {
    return forward(env, thiz, "activateFingerprint", 2, publicKey, signature);
}

FN(jobject, setPassword)(JNIEnv *env, jobject thiz, S a, S b) {
    return forward(env, thiz, "setPassword", 2, a, b);
}

FN(jobject, verifyPassword)(JNIEnv *env, jobject thiz, S a, S b) {
    return forward(env, thiz, "verifyPassword", 2, a, b);
}

FN(jobject, changePassword)(JNIEnv *env, jobject thiz, S a, S b, S c, S d) {
    return forward(env, thiz, "changePassword", 4, a, b, c, d);
}

FN(jobject, deactivateFingerprint)(JNIEnv *env, jobject thiz) {
    return forward(env, thiz, "deactivateFingerprint", 0);
}

FN(jobject, signMessage)(JNIEnv *env, jobject thiz, S msgId, S bizName, S data, S certificate) {
    return forward(env, thiz, "signMessage", 4, msgId, bizName, data, certificate);
}

FN(jobject, signMessageByFingerprint)(JNIEnv *env, jobject thiz, S msgId, S bizName, S data) {
    return forward(env, thiz, "signMessageByFingerprint", 3, msgId, bizName, data);
}

FN(jobject, requestServerRandom)(JNIEnv *env, jobject thiz, S a, S b, S c, S d, S e, S f, S g, S h, S i, S j, S k) {
    return forward(env, thiz, "requestServerRandom", 11, a, b, c, d, e, f, g, h, i, j, k);
}

FN(jobject, downloadCertificate)(JNIEnv *env, jobject thiz) {
    return forward(env, thiz, "downloadCertificate", 0);
}

FN(jobject, getCertificatesCore)(JNIEnv *env, jobject thiz) {
    return forward(env, thiz, "getCertificatesCore", 0);
}
