/*
 * liblocuscast: the native side of LocusCast (configuration, sound-map server requests and the
 * information texts). The stream engine lives in stream.c.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

static char app_name[128];
static char app_version[64];

JNIEXPORT void JNICALL Java_org_daldato_locuscast_MainActivity_initNativeLib(JNIEnv *env, jobject self, jstring name, jstring version)
{
	const char *n = (*env)->GetStringUTFChars(env, name, NULL);
	const char *v = (*env)->GetStringUTFChars(env, version, NULL);
	snprintf(app_name, sizeof(app_name), "%s", n);
	snprintf(app_version, sizeof(app_version), "%s", v);
	(*env)->ReleaseStringUTFChars(env, name, n);
	(*env)->ReleaseStringUTFChars(env, version, v);
}
