/* Stand-in for libLANTEREN, the native library that LANTEREN_JNIUtil loads. The real one hides
 * strings; this one hides nothing and returns null, so the class loads and the app starts. */
#include <jni.h>

JNIEXPORT jstring JNICALL Java_com_lanteren_vpn_utils_LANTEREN_1JNIUtil_a(JNIEnv *env, jclass cls, jobject cxt) {
    return NULL;
}

JNIEXPORT jstring JNICALL Java_com_lanteren_vpn_utils_LANTEREN_1JNIUtil_c(JNIEnv *env, jclass cls, jobject cxt) {
    return NULL;
}
