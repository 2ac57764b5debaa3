/*
 * liblocuscast: the native side of LocusCast: the configuration that the sound-map server gives
 * at login, the location requests, the encoder settings and the information texts. The stream
 * engine lives in stream.c.
 */
#include "locuscast.h"

#include <errno.h>
#include <netdb.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include <json-c/json.h>
#include <vorbis/codec.h>

#define JNI(name) Java_org_daldato_locuscast_LocusCast_##name

StreamConfig  streamConfig;
EncoderConfig encoderConfig = { 44100, 1, 0.3f, 3 };

static char lastError[1024];
static char appName[128];
static char appVersion[64];

void setLastError(const char *format, ...)
{
	va_list args;
	va_start(args, format);
	vsnprintf(lastError, sizeof(lastError), format, args);
	va_end(args);
}

jstring newString(JNIEnv *env, const char *text){ return (*env)->NewStringUTF(env, text); }

int connectTo(const char *host, int port)
{
	struct addrinfo hints = { .ai_family = AF_UNSPEC, .ai_socktype = SOCK_STREAM }, *addresses, *a;
	char service[16];
	int fd = -1, error;

	snprintf(service, sizeof(service), "%d", port);
	if ((error = getaddrinfo(host, service, &hints, &addresses)) != 0)
	{
		setLastError("Cannot resolve %s: %s", host, gai_strerror(error));
		return -1;
	}
	for (a = addresses; a != NULL && fd < 0; a = a->ai_next)
	{
		fd = socket(a->ai_family, a->ai_socktype, a->ai_protocol);
		if (fd >= 0 && connect(fd, a->ai_addr, a->ai_addrlen) != 0)
		{
			error = errno;
			close(fd);
			fd = -1;
			errno = error;
		}
	}
	if (fd < 0)
		setLastError("Cannot connect to %s:%d: %s", host, port, strerror(errno));
	freeaddrinfo(addresses);
	return fd;
}

/* appends text to the query, percent-encoded */
static void appendEncoded(char *query, size_t size, const char *text)
{
	size_t n = strlen(query);
	for (; *text && n + 4 < size; text++)
	{
		unsigned char c = *text;
		if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || strchr("-_.~", c))
			query[n++] = c;
		else
			n += sprintf(query + n, "%%%02X", c);
	}
	query[n] = 0;
}

/* GET request to the sound-map server; returns the parsed JSON answer, or NULL with the last
 * error set. The answer's "error" member, when the server refuses, becomes the last error. */
static json_object *soundmapRequest(const char *query)
{
	char request[2048], answer[16384];
	size_t length = 0;
	ssize_t n;
	int status = 0;
	char *body;
	json_object *json, *error;

	int fd = connectTo(SOUNDMAP_HOST, SOUNDMAP_PORT);
	if (fd < 0)
		return NULL;
	n = snprintf(request, sizeof(request), "GET %s HTTP/1.0\r\nHost: %s\r\nConnection: close\r\n\r\n", query, SOUNDMAP_HOST);
	if (write(fd, request, n) != n)
	{
		setLastError("Soundmap server: %s", strerror(errno));
		close(fd);
		return NULL;
	}
	while (length + 1 < sizeof(answer) && (n = read(fd, answer + length, sizeof(answer) - 1 - length)) > 0)
		length += n;
	close(fd);
	answer[length] = 0;

	body = strstr(answer, "\r\n\r\n");
	if (sscanf(answer, "HTTP/%*s %d", &status) != 1 || body == NULL)
	{
		setLastError("Soundmap server: no valid answer");
		return NULL;
	}
	json = json_tokener_parse(body + 4);
	if (status != 200)
	{
		if (json_object_object_get_ex(json, "error", &error))
			setLastError("%s", json_object_get_string(error));
		else
			setLastError("Soundmap server: error %d", status);
		json_object_put(json);
		return NULL;
	}
	if (json == NULL)
		setLastError("Soundmap server: invalid answer");
	return json;
}

static const char *jsonString(json_object *json, const char *key)
{
	json_object *value;
	return json_object_object_get_ex(json, key, &value) ? json_object_get_string(value) : "";
}

static void copyString(char *to, size_t size, const char *from){ snprintf(to, size, "%s", from); }

JNIEXPORT jboolean JNICALL JNI(autoconfig)(JNIEnv *env, jclass cls, jstring juser, jstring jpassword)
{
	char query[1024] = "/autoconfig?user=";
	const char *user = (*env)->GetStringUTFChars(env, juser, NULL);
	const char *password = (*env)->GetStringUTFChars(env, jpassword, NULL);
	StreamConfig config = { 0 };
	json_object *json, *id;

	appendEncoded(query, sizeof(query), user);
	strcat(query, "&password=");
	appendEncoded(query, sizeof(query), password);
	copyString(config.user, sizeof(config.user), user);
	(*env)->ReleaseStringUTFChars(env, juser, user);
	(*env)->ReleaseStringUTFChars(env, jpassword, password);

	if ((json = soundmapRequest(query)) == NULL)
		return JNI_FALSE;
	if (!json_object_object_get_ex(json, "id", &id) || (config.id = json_object_get_int(id)) == 0)
	{
		setLastError("Soundmap server: no stream in the configuration");
		json_object_put(json);
		return JNI_FALSE;
	}
	copyString(config.name, sizeof(config.name), jsonString(json, "name"));
	copyString(config.url, sizeof(config.url), jsonString(json, "url"));
	copyString(config.mountpoint, sizeof(config.mountpoint), jsonString(json, "mountpoint"));
	copyString(config.server, sizeof(config.server), jsonString(json, "server"));
	copyString(config.password, sizeof(config.password), jsonString(json, "password"));
	config.port = atoi(jsonString(json, "port"));
	json_object_put(json);
	streamConfig = config;
	return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL JNI(sendLocation)(JNIEnv *env, jclass cls, jdouble latitude, jdouble longitude)
{
	char query[256];
	json_object *json;

	if (streamConfig.id == 0)
	{
		setLastError("No stream configured");
		return JNI_FALSE;
	}
	snprintf(query, sizeof(query), "/location?id=%d&latitude=%.6f&longitude=%.6f", streamConfig.id, latitude, longitude);
	if ((json = soundmapRequest(query)) == NULL)
		return JNI_FALSE;
	json_object_put(json);
	return JNI_TRUE;
}

JNIEXPORT jstring JNICALL JNI(getName)(JNIEnv *env, jclass cls){ return newString(env, streamConfig.name); }
JNIEXPORT jstring JNICALL JNI(getUrl)(JNIEnv *env, jclass cls){ return newString(env, streamConfig.url); }
JNIEXPORT jstring JNICALL JNI(getMountpoint)(JNIEnv *env, jclass cls){ return newString(env, streamConfig.mountpoint); }
JNIEXPORT jstring JNICALL JNI(getLastError)(JNIEnv *env, jclass cls){ return newString(env, lastError); }
JNIEXPORT jint    JNICALL JNI(streamID)(JNIEnv *env, jclass cls){ return streamConfig.id; }

JNIEXPORT jint JNICALL JNI(getSampleRate)(JNIEnv *env, jclass cls){ return encoderConfig.sampleRate; }
JNIEXPORT jint JNICALL JNI(getChannel)(JNIEnv *env, jclass cls){ return encoderConfig.channel; }
JNIEXPORT void JNICALL JNI(setSampleRate)(JNIEnv *env, jclass cls, jint value){ encoderConfig.sampleRate = value; }
JNIEXPORT void JNICALL JNI(setChannel)(JNIEnv *env, jclass cls, jint value){ encoderConfig.channel = value; }
JNIEXPORT void JNICALL JNI(setQuality)(JNIEnv *env, jclass cls, jfloat value){ encoderConfig.quality = value; }
JNIEXPORT void JNICALL JNI(setBufferDuration)(JNIEnv *env, jclass cls, jint value){ encoderConfig.bufferDuration = value; }

JNIEXPORT jstring JNICALL JNI(getUserConfiguration)(JNIEnv *env, jclass cls)
{
	char text[2048];
	snprintf(text, sizeof(text),
		"user: %s\nstream id: %d\nstream name: %s\nstream url: %s\nmountpoint: %s\nserver: %s:%d\n"
		"sample rate: %d Hz\nchannels: %d\nquality: %.1f\nbuffer: %d s",
		streamConfig.user, streamConfig.id, streamConfig.name, streamConfig.url, streamConfig.mountpoint,
		streamConfig.server, streamConfig.port, encoderConfig.sampleRate, encoderConfig.channel,
		encoderConfig.quality, encoderConfig.bufferDuration);
	return newString(env, text);
}

JNIEXPORT jstring JNICALL JNI(getAppInformation)(JNIEnv *env, jclass cls)
{
	char text[1024];
	snprintf(text, sizeof(text), "%s %s native library\n%s\njson-c %s",
		appName, appVersion, vorbis_version_string(), json_c_version());
	return newString(env, text);
}

JNIEXPORT void JNICALL Java_org_daldato_locuscast_MainActivity_initNativeLib(JNIEnv *env, jobject self, jstring name, jstring version)
{
	const char *n = (*env)->GetStringUTFChars(env, name, NULL);
	const char *v = (*env)->GetStringUTFChars(env, version, NULL);
	copyString(appName, sizeof(appName), n);
	copyString(appVersion, sizeof(appVersion), v);
	(*env)->ReleaseStringUTFChars(env, name, n);
	(*env)->ReleaseStringUTFChars(env, version, v);
}
