/*
 * liblocuscast: the stream engine and its state.
 */
#include "locuscast.h"

#define JNI(name) Java_org_daldato_locuscast_LocusCast_##name

static volatile int  running, encoding, mounted;
static volatile long transferedBytes, transferedPackets;

JNIEXPORT jboolean JNICALL JNI(streamIsRunning)(JNIEnv *env, jclass cls){ return running; }
JNIEXPORT jboolean JNICALL JNI(streamIsEncoding)(JNIEnv *env, jclass cls){ return encoding; }
JNIEXPORT jboolean JNICALL JNI(streamIsMounted)(JNIEnv *env, jclass cls){ return mounted; }
JNIEXPORT jlong    JNICALL JNI(streamGetTransferedBytes)(JNIEnv *env, jclass cls){ return transferedBytes; }
JNIEXPORT jlong    JNICALL JNI(streamGetTransferedPackets)(JNIEnv *env, jclass cls){ return transferedPackets; }
