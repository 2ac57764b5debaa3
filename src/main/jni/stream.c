/*
 * liblocuscast: the stream engine. A thread records the microphone through android.media.AudioRecord,
 * encodes it as Vorbis into Ogg pages and sends them to the Icecast mount that the sound-map server
 * gave at login.
 */
#include "locuscast.h"

#include <errno.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include <sys/socket.h>
#include <vorbis/vorbisenc.h>

#define JNI(name) Java_org_daldato_locuscast_LocusCast_##name

/* android.media constants */
#define AUDIO_SOURCE_MIC     1
#define CHANNEL_IN_MONO      16
#define CHANNEL_IN_STEREO    12
#define ENCODING_PCM_16BIT   2

static JavaVM       *javaVM;
static jclass        audioRecordClass;
static pthread_t     encoderThread;
static int           encoderStarted;
static int           icecast = -1;
static volatile int  running, encoding, mounted, stopRequested;
static volatile long transferedBytes, transferedPackets;

static void base64(const char *in, char *out)
{
	static const char digits[] = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
	size_t i, n = strlen(in);
	for (i = 0; i < n; i += 3)
	{
		unsigned v = (unsigned char)in[i] << 16 | (i + 1 < n ? (unsigned char)in[i + 1] << 8 : 0) | (i + 2 < n ? (unsigned char)in[i + 2] : 0);
		*out++ = digits[v >> 18 & 63];
		*out++ = digits[v >> 12 & 63];
		*out++ = i + 1 < n ? digits[v >> 6 & 63] : '=';
		*out++ = i + 2 < n ? digits[v & 63] : '=';
	}
	*out = 0;
}

/* opens the mount on Icecast: PUT with the source's credentials; -1 with the last error set */
static int icecastConnect()
{
	char credentials[256], authorization[400], request[2048], answer[1024] = "";
	ssize_t n, length = 0;
	int status = 0, fd = connectTo(streamConfig.server, streamConfig.port);

	if (fd < 0)
		return -1;
	snprintf(credentials, sizeof(credentials), "source:%s", streamConfig.password);
	base64(credentials, authorization);
	n = snprintf(request, sizeof(request),
		"PUT %s HTTP/1.1\r\nHost: %s:%d\r\nAuthorization: Basic %s\r\nContent-Type: application/ogg\r\n"
		"User-Agent: LocusCast\r\nIce-Name: %s\r\nIce-Url: %s\r\nIce-Public: 0\r\n\r\n",
		streamConfig.mountpoint, streamConfig.server, streamConfig.port, authorization, streamConfig.name, streamConfig.url);
	if (send(fd, request, n, MSG_NOSIGNAL) != n)
		length = -1;
	while (length >= 0 && length + 1 < (ssize_t)sizeof(answer) && !strstr(answer, "\r\n\r\n"))
	{
		if ((n = recv(fd, answer + length, sizeof(answer) - 1 - length, 0)) <= 0)
			break;
		length += n;
		answer[length] = 0;
	}
	if (length <= 0 || sscanf(answer, "HTTP/%*s %d", &status) != 1)
	{
		setLastError("Icecast %s:%d: no answer to the source request", streamConfig.server, streamConfig.port);
		close(fd);
		return -1;
	}
	if (status != 200)
	{
		answer[strcspn(answer, "\r\n")] = 0;
		setLastError("Icecast refused the stream %s: %s", streamConfig.mountpoint, answer);
		close(fd);
		return -1;
	}
	return fd;
}

/* sends a page while the mount holds; a failed send leaves the stream unmounted, and the pages
 * that follow are dropped while capture and encoding go on */
static void sendPage(ogg_page *page)
{
	if (!mounted)
		return;
	if (send(icecast, page->header, page->header_len, MSG_NOSIGNAL) != page->header_len ||
		send(icecast, page->body, page->body_len, MSG_NOSIGNAL) != page->body_len)
	{
		setLastError("Broken connection to Icecast: %s", strerror(errno));
		mounted = 0;
		return;
	}
	transferedBytes += page->header_len + page->body_len;
	transferedPackets++;
}

static int checkException(JNIEnv *env, const char *what)
{
	if (!(*env)->ExceptionCheck(env))
		return 0;
	(*env)->ExceptionClear(env);
	setLastError("Audio capture: %s failed", what);
	return 1;
}

static void *encode(void *unused)
{
	JNIEnv *env;
	int channels = encoderConfig.channel == 2 ? 2 : 1, rate = encoderConfig.sampleRate;
	int frames = rate / 10, n, i, c, failed;
	vorbis_info info;
	vorbis_comment comment;
	vorbis_dsp_state dsp;
	vorbis_block block;
	ogg_stream_state stream;
	ogg_packet header, headerComment, headerCode, packet;
	ogg_page page;
	jobject record;
	jshortArray buffer;
	jshort *samples = malloc(sizeof(jshort) * frames * channels);
	float **analysis;

	(*javaVM)->AttachCurrentThread(javaVM, (void **)&env, NULL);
	jmethodID read = (*env)->GetMethodID(env, audioRecordClass, "read", "([SII)I");
	record = (*env)->NewObject(env, audioRecordClass, (*env)->GetMethodID(env, audioRecordClass, "<init>", "(IIIII)V"),
		AUDIO_SOURCE_MIC, rate, channels == 2 ? CHANNEL_IN_STEREO : CHANNEL_IN_MONO, ENCODING_PCM_16BIT,
		rate * channels * 2 * encoderConfig.bufferDuration);
	failed = checkException(env, "AudioRecord");
	buffer = (*env)->NewShortArray(env, frames * channels);

	vorbis_info_init(&info);
	vorbis_encode_init_vbr(&info, channels, rate, encoderConfig.quality);
	vorbis_comment_init(&comment);
	vorbis_comment_add_tag(&comment, "ENCODER", "LocusCast");
	vorbis_comment_add_tag(&comment, "TITLE", streamConfig.name);
	vorbis_analysis_init(&dsp, &info);
	vorbis_block_init(&dsp, &block);
	ogg_stream_init(&stream, rand());
	vorbis_analysis_headerout(&dsp, &comment, &header, &headerComment, &headerCode);
	ogg_stream_packetin(&stream, &header);
	ogg_stream_packetin(&stream, &headerComment);
	ogg_stream_packetin(&stream, &headerCode);
	while (ogg_stream_flush(&stream, &page))
		sendPage(&page);

	if (!failed)
	{
		(*env)->CallVoidMethod(env, record, (*env)->GetMethodID(env, audioRecordClass, "startRecording", "()V"));
		failed = checkException(env, "startRecording");
	}
	while (!failed)
	{
		n = 0;
		if (!stopRequested)
		{
			n = (*env)->CallIntMethod(env, record, read, buffer, 0, frames * channels);
			if (checkException(env, "read") || n < 0)
			{
				if (n < 0)
					setLastError("Audio capture: read failed (%d)", n);
				break;
			}
			if (n == 0)
				continue;
			(*env)->GetShortArrayRegion(env, buffer, 0, n, samples);
			n /= channels;
			analysis = vorbis_analysis_buffer(&dsp, n);
			for (i = 0; i < n; i++)
				for (c = 0; c < channels; c++)
					analysis[c][i] = samples[i * channels + c] / 32768.f;
		}
		/* 0 frames, after a stop, ends the stream */
		vorbis_analysis_wrote(&dsp, n);
		while (vorbis_analysis_blockout(&dsp, &block) == 1)
		{
			vorbis_analysis(&block, NULL);
			vorbis_bitrate_addblock(&block);
			while (vorbis_bitrate_flushpacket(&dsp, &packet))
			{
				ogg_stream_packetin(&stream, &packet);
				while (ogg_stream_pageout(&stream, &page))
					sendPage(&page);
			}
		}
		if (n == 0)
			break;
	}
	/* capture failed: the stream ends by itself */
	if (!stopRequested)
		running = 0;
	while (ogg_stream_flush(&stream, &page))
		sendPage(&page);

	if (record != NULL)
	{
		(*env)->CallVoidMethod(env, record, (*env)->GetMethodID(env, audioRecordClass, "stop", "()V"));
		(*env)->ExceptionClear(env);
		(*env)->CallVoidMethod(env, record, (*env)->GetMethodID(env, audioRecordClass, "release", "()V"));
		(*env)->ExceptionClear(env);
	}
	(*javaVM)->DetachCurrentThread(javaVM);
	ogg_stream_clear(&stream);
	vorbis_block_clear(&block);
	vorbis_dsp_clear(&dsp);
	vorbis_comment_clear(&comment);
	vorbis_info_clear(&info);
	free(samples);
	close(icecast);
	icecast = -1;
	mounted = 0;
	encoding = 0;
	return NULL;
}

JNIEXPORT jboolean JNICALL JNI(streamInit)(JNIEnv *env, jclass cls)
{
	vorbis_info info;
	int error;

	if (streamConfig.id == 0)
	{
		setLastError("No stream configured: log in first");
		return JNI_FALSE;
	}
	vorbis_info_init(&info);
	error = vorbis_encode_init_vbr(&info, encoderConfig.channel == 2 ? 2 : 1, encoderConfig.sampleRate, encoderConfig.quality);
	vorbis_info_clear(&info);
	if (error != 0)
	{
		setLastError("Vorbis encoder: %d Hz at quality %.1f is not supported", encoderConfig.sampleRate, encoderConfig.quality);
		return JNI_FALSE;
	}
	/* a thread attached later finds the plain class, not the host's: keep the one seen from Java */
	if (audioRecordClass == NULL)
	{
		(*env)->GetJavaVM(env, &javaVM);
		audioRecordClass = (*env)->NewGlobalRef(env, (*env)->FindClass(env, "android/media/AudioRecord"));
	}
	transferedBytes = transferedPackets = 0;
	return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL JNI(streamStart)(JNIEnv *env, jclass cls)
{
	if (running)
		return JNI_TRUE;
	if (encoderStarted)
	{
		pthread_join(encoderThread, NULL);
		encoderStarted = 0;
	}
	if (audioRecordClass == NULL)
	{
		setLastError("Stream not initialised");
		return JNI_FALSE;
	}
	if ((icecast = icecastConnect()) < 0)
		return JNI_FALSE;
	stopRequested = 0;
	running = encoding = mounted = 1;
	encoderStarted = pthread_create(&encoderThread, NULL, encode, NULL) == 0;
	if (!encoderStarted)
	{
		setLastError("Cannot start the encoder: %s", strerror(errno));
		close(icecast);
		running = encoding = mounted = 0;
	}
	return encoderStarted;
}

JNIEXPORT jboolean JNICALL JNI(streamStop)(JNIEnv *env, jclass cls)
{
	stopRequested = 1;
	running = 0;
	return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL JNI(streamIsRunning)(JNIEnv *env, jclass cls){ return running; }
JNIEXPORT jboolean JNICALL JNI(streamIsEncoding)(JNIEnv *env, jclass cls){ return encoding; }
JNIEXPORT jboolean JNICALL JNI(streamIsMounted)(JNIEnv *env, jclass cls){ return mounted; }
JNIEXPORT jlong    JNICALL JNI(streamGetTransferedBytes)(JNIEnv *env, jclass cls){ return transferedBytes; }
JNIEXPORT jlong    JNICALL JNI(streamGetTransferedPackets)(JNIEnv *env, jclass cls){ return transferedPackets; }
