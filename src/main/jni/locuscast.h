/*
 * liblocuscast: state shared by the configuration side (locuscast.c) and the stream engine
 * (stream.c).
 */
#ifndef LOCUSCAST_H
#define LOCUSCAST_H

#include <jni.h>

/* the stream configuration that the sound-map server gives at login */
typedef struct
{
	int  id;
	char user[128];
	char name[256];
	char url[512];
	char mountpoint[256];
	char server[256];
	int  port;
	char password[128];
} StreamConfig;

/* encoder settings */
typedef struct
{
	int   sampleRate;
	int   channel;
	float quality;
	int   bufferDuration;
} EncoderConfig;

extern StreamConfig  streamConfig;
extern EncoderConfig encoderConfig;

void    setLastError(const char *format, ...);
/* connects a TCP socket to host:port; -1 with the last error set on failure */
int     connectTo(const char *host, int port);
jstring newString(JNIEnv *env, const char *text);

#endif
