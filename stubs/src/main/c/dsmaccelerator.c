/*
 * Stand-in for the native accelerator library libdsmaccelerator.so (see README). Each native
 * method of com.cysavik.dsm.accelerator.DSMAccelerator forwards to the static Java method of the
 * same name in com.cysavik.dsm.standin.AcceleratorHost, which serves it from the in-memory DSM.
 */
#include <jni.h>

#define HOST "com/cysavik/dsm/standin/AcceleratorHost"

static jmethodID host_method(JNIEnv *env, jclass *cls, const char *name, const char *sig) {
    *cls = (*env)->FindClass(env, HOST);
    return *cls == NULL ? NULL : (*env)->GetStaticMethodID(env, *cls, name, sig);
}

JNIEXPORT jlong JNICALL Java_com_cysavik_dsm_accelerator_DSMAccelerator_newClient(
        JNIEnv *env, jclass self, jstring apiEndpoint, jstring caFile, jstring cacheTTL) {
    jclass cls;
    jmethodID m = host_method(env, &cls, "newClient",
            "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)J");
    return m == NULL ? 0 : (*env)->CallStaticLongMethod(env, cls, m, apiEndpoint, caFile, cacheTTL);
}

JNIEXPORT void JNICALL Java_com_cysavik_dsm_accelerator_DSMAccelerator_freeClient(
        JNIEnv *env, jclass self, jlong client) {
    jclass cls;
    jmethodID m = host_method(env, &cls, "freeClient", "(J)V");
    if (m != NULL) {
        (*env)->CallStaticVoidMethod(env, cls, m, client);
    }
}

JNIEXPORT void JNICALL Java_com_cysavik_dsm_accelerator_DSMAccelerator_clearCache(
        JNIEnv *env, jclass self, jlong client) {
    jclass cls;
    jmethodID m = host_method(env, &cls, "clearCache", "(J)V");
    if (m != NULL) {
        (*env)->CallStaticVoidMethod(env, cls, m, client);
    }
}

JNIEXPORT jbyteArray JNICALL Java_com_cysavik_dsm_accelerator_DSMAccelerator_rpc(
        JNIEnv *env, jclass self, jlong client, jbyteArray request) {
    jclass cls;
    jmethodID m = host_method(env, &cls, "rpc", "(J[B)[B");
    return m == NULL ? NULL : (jbyteArray) (*env)->CallStaticObjectMethod(env, cls, m, client, request);
}
