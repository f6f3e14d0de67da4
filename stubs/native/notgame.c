/* Stand-in for the native game libnotgame.so of the older version (the engine is not in this
   repository): the JNI methods of com.telbelor.Callback, with plain state only. The calls that
   tell the engine something are written to the Android log under the tag NE_ENGINE, where tests
   read them. */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static void told(JNIEnv *env, const char *what)
{
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID d = (*env)->GetStaticMethodID(env, log, "d", "(Ljava/lang/String;Ljava/lang/String;)I");
    (*env)->CallStaticIntMethod(env, log, d, (*env)->NewStringUTF(env, "NE_ENGINE"), (*env)->NewStringUTF(env, what));
}

/* Sessions counted by the Java side, and the bought-unlock flag (not bought at start). */
static jint sessionCount = 0;
static jboolean portIapPur = JNI_FALSE;

JNIEXPORT void JNICALL Java_com_telbelor_Callback_SetCountSession(JNIEnv *env, jclass cls, jint count)
{
    sessionCount = count;
}

JNIEXPORT jint JNICALL Java_com_telbelor_Callback_GetCountSession(JNIEnv *env, jclass cls)
{
    return sessionCount;
}

/* The player's consent: NE_GDPR_ACCEPT=1 in the environment, else not given. */
JNIEXPORT jboolean JNICALL Java_com_telbelor_Callback_IsGDPRAccept(JNIEnv *env, jclass cls)
{
    const char *accept = getenv("NE_GDPR_ACCEPT");
    return accept != NULL && strcmp(accept, "1") == 0;
}

JNIEXPORT jboolean JNICALL Java_com_telbelor_Callback_IsPortIapPur(JNIEnv *env, jclass cls)
{
    return portIapPur;
}

JNIEXPORT void JNICALL Java_com_telbelor_Callback_SetPortIapPur(JNIEnv *env, jclass cls, jint value)
{
    portIapPur = value != 0 ? JNI_TRUE : JNI_FALSE;
}

/* The engine's strings: the id itself stands for the text. */
JNIEXPORT jstring JNICALL Java_com_telbelor_Callback_getStringById(JNIEnv *env, jclass cls, jstring id)
{
    return id;
}

JNIEXPORT void JNICALL Java_com_telbelor_Callback_purchaseResult(JNIEnv *env, jclass cls, jboolean result)
{
    told(env, result ? "purchaseResult true" : "purchaseResult false");
}

JNIEXPORT void JNICALL Java_com_telbelor_Callback_fullHideWait(JNIEnv *env, jclass cls)
{
    told(env, "fullHideWait");
}

JNIEXPORT void JNICALL Java_com_telbelor_Callback_cleanResource(JNIEnv *env, jclass cls)
{
    told(env, "cleanResource");
}

JNIEXPORT void JNICALL Java_com_telbelor_Callback_goToMainMenu(JNIEnv *env, jclass cls)
{
    told(env, "goToMainMenu");
}

JNIEXPORT void JNICALL Java_com_telbelor_Callback_onObbDownloadStateChanged(JNIEnv *env, jclass cls, jint state)
{
    char what[48];
    snprintf(what, sizeof what, "onObbDownloadStateChanged %d", (int) state);
    told(env, what);
}

JNIEXPORT void JNICALL Java_com_telbelor_Callback_onObbDownloadCompleted(JNIEnv *env, jclass cls)
{
    told(env, "onObbDownloadCompleted");
}

JNIEXPORT void JNICALL Java_com_telbelor_Callback_onObbDownloadProgress(JNIEnv *env, jclass cls, jlong total, jlong progress, jlong timeRemaining, jfloat speed)
{
    char what[96];
    snprintf(what, sizeof what, "onObbDownloadProgress %lld/%lld", (long long) progress, (long long) total);
    told(env, what);
}
