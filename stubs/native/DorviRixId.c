/*
 * Stand-in for the Qt app's native library libDorviRixId.so (the host program).
 * Native.getCardData() returns { card identifier hex, AES key hex } from the environment variables
 * DORVIRIX_CARD_ID and DORVIRIX_CARD_KEY, or null when either is unset.
 */
#include <jni.h>
#include <stdlib.h>

JNIEXPORT jobjectArray JNICALL Java_org_dorvirix_id_Native_getCardData(JNIEnv *env, jclass cls)
{
    const char *id = getenv("DORVIRIX_CARD_ID");
    const char *key = getenv("DORVIRIX_CARD_KEY");
    if (id == NULL || key == NULL)
        return NULL;
    jobjectArray data = (*env)->NewObjectArray(env, 2, (*env)->FindClass(env, "java/lang/String"), NULL);
    (*env)->SetObjectArrayElement(env, data, 0, (*env)->NewStringUTF(env, id));
    (*env)->SetObjectArrayElement(env, data, 1, (*env)->NewStringUTF(env, key));
    return data;
}
