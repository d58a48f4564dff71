/*
 * Stand-in for the device's native library dolbymobileaudioeffect_jni. The device's library keeps
 * the service object that registerDolby hands it, to call notifydolbystatus and changedolbymode on
 * it when playback starts or stops; this one keeps the reference only.
 */
#include <jni.h>

static jobject gService = NULL;

JNIEXPORT void JNICALL
Java_com_android_dolbymobileaudioeffect_DolbyMobileAudioEffectService_registerDolby(JNIEnv *env, jclass clazz, jobject obj)
{
    if (gService != NULL) {
        (*env)->DeleteGlobalRef(env, gService);
    }
    gService = (obj != NULL) ? (*env)->NewGlobalRef(env, obj) : NULL;
}
