/* Stand-in for the native game libpf4.so (the C++ engine is not in this repository): the JNI
   methods that the Java side declares. Messages and sound stops are dropped (tests read the
   messages from the NE_CBK log lines); consent is read from the environment. */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

JNIEXPORT void JNICALL Java_com_zalsaren_parfilthmsl_Callback_NativeMediatorSendMessage(JNIEnv *env, jclass cls, jstring action, jstring data)
{
}

/* The player's consent: NE_GDPR_ACCEPT=1 in the environment, else not given. */
JNIEXPORT jboolean JNICALL Java_com_zalsaren_parfilthmsl_Callback_IsGDPRAccept(JNIEnv *env, jclass cls)
{
    const char *accept = getenv("NE_GDPR_ACCEPT");
    return accept != NULL && strcmp(accept, "1") == 0;
}

JNIEXPORT void JNICALL Java_com_zalsaren_parfilthmsl_MainActivity_NativeStopAllSounds(JNIEnv *env, jclass cls)
{
}
