/*
 * libavcoder: the native side of com.garrito.common.LibavCoder, over libavcodec and libswscale.
 * Each decoder id holds one libavcodec decoder; DecodeFrame gives packed RGB24.
 */
#include <jni.h>
#include <string.h>
#include <libavcodec/avcodec.h>
#include <libswscale/swscale.h>
#include <libavutil/imgutils.h>

#define MAX_DECODERS 16

typedef struct {
	AVCodecContext *context;
	AVFrame *frame;
	AVPacket *packet;
	struct SwsContext *scaler;
} TDECODER;

static TDECODER g_decoders[MAX_DECODERS];
static int g_instances = 0;

/* LibavCoder.CODEC_ID_* values to libavcodec's own ids */
static enum AVCodecID MapCodecID(int codec_id)
{
	switch (codec_id) {
	case 1: return AV_CODEC_ID_MPEG1VIDEO;
	case 2: return AV_CODEC_ID_MPEG2VIDEO;
	case 4: return AV_CODEC_ID_H261;
	case 5: return AV_CODEC_ID_H263;
	case 8: return AV_CODEC_ID_MJPEG;
	case 12: return AV_CODEC_ID_JPEGLS;
	case 13: return AV_CODEC_ID_MPEG4;
	case 28: return AV_CODEC_ID_H264;
	case 90: return AV_CODEC_ID_JPEG2000;
	case 0x15000: return AV_CODEC_ID_MP2;
	case 0x15001: return AV_CODEC_ID_MP3;
	case 0x15002: return AV_CODEC_ID_AAC;
	case 0x1100B: return AV_CODEC_ID_ADPCM_G726;
	case 0x1101C: return AV_CODEC_ID_ADPCM_G722;
	default: return AV_CODEC_ID_NONE;
	}
}

static void FreeDecoder(TDECODER *pDecoder)
{
	if (pDecoder->scaler)
		sws_freeContext(pDecoder->scaler);
	if (pDecoder->frame)
		av_frame_free(&pDecoder->frame);
	if (pDecoder->packet)
		av_packet_free(&pDecoder->packet);
	if (pDecoder->context)
		avcodec_free_context(&pDecoder->context);
	memset(pDecoder, 0, sizeof(TDECODER));
}

JNIEXPORT jint JNICALL Java_com_garrito_common_LibavCoder_init(JNIEnv *env, jobject obj, jint n)
{
	g_instances = n + 1;
	return 0;
}

JNIEXPORT void JNICALL Java_com_garrito_common_LibavCoder_finalizer(JNIEnv *env, jobject obj, jint n)
{
	g_instances = n;
	if (g_instances <= 0) {
		for (int i = 0; i < MAX_DECODERS; i++)
			FreeDecoder(&g_decoders[i]);
	}
}

JNIEXPORT jint JNICALL Java_com_garrito_common_LibavCoder_InitializeDecoder(JNIEnv *env, jobject obj, jint id, jint codec_id)
{
	if (id < 0 || id >= MAX_DECODERS)
		return -1;
	FreeDecoder(&g_decoders[id]);

	const AVCodec *codec = avcodec_find_decoder(MapCodecID(codec_id));
	if (!codec)
		return -1;
	TDECODER *pDecoder = &g_decoders[id];
	pDecoder->context = avcodec_alloc_context3(codec);
	pDecoder->frame = av_frame_alloc();
	pDecoder->packet = av_packet_alloc();
	if (!pDecoder->context || !pDecoder->frame || !pDecoder->packet || avcodec_open2(pDecoder->context, codec, NULL) < 0) {
		FreeDecoder(pDecoder);
		return -1;
	}
	return 0;
}

JNIEXPORT jint JNICALL Java_com_garrito_common_LibavCoder_UninitializeDecoder(JNIEnv *env, jobject obj, jint id)
{
	if (id < 0 || id >= MAX_DECODERS)
		return -1;
	FreeDecoder(&g_decoders[id]);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_garrito_common_LibavCoder_DecodeFrame(JNIEnv *env, jobject obj, jint id,
		jbyteArray inbuff, jint size, jbyteArray outbuff, jint num, jintArray width, jintArray height)
{
	if (id < 0 || id >= MAX_DECODERS || !g_decoders[id].context || size <= 0)
		return -1;
	TDECODER *pDecoder = &g_decoders[id];

	if (av_new_packet(pDecoder->packet, size) < 0)
		return -1;
	(*env)->GetByteArrayRegion(env, inbuff, 0, size, (jbyte *)pDecoder->packet->data);
	int ret = avcodec_send_packet(pDecoder->context, pDecoder->packet);
	av_packet_unref(pDecoder->packet);
	if (ret < 0 || avcodec_receive_frame(pDecoder->context, pDecoder->frame) < 0)
		return -1;

	AVFrame *frame = pDecoder->frame;
	int w = frame->width, h = frame->height;
	if (w <= 0 || h <= 0 || (long)w * h * 3 > num) {
		av_frame_unref(frame);
		return -1;
	}
	pDecoder->scaler = sws_getCachedContext(pDecoder->scaler, w, h, frame->format,
			w, h, AV_PIX_FMT_RGB24, SWS_BILINEAR, NULL, NULL, NULL);
	jbyte *pOut = pDecoder->scaler ? (*env)->GetByteArrayElements(env, outbuff, NULL) : NULL;
	if (!pOut) {
		av_frame_unref(frame);
		return -1;
	}
	uint8_t *dst[4] = { (uint8_t *)pOut, NULL, NULL, NULL };
	int dstStride[4] = { w * 3, 0, 0, 0 };
	sws_scale(pDecoder->scaler, (const uint8_t * const *)frame->data, frame->linesize, 0, h, dst, dstStride);
	(*env)->ReleaseByteArrayElements(env, outbuff, pOut, 0);
	av_frame_unref(frame);

	jint iWidth = w, iHeight = h;
	(*env)->SetIntArrayRegion(env, width, 0, 1, &iWidth);
	(*env)->SetIntArrayRegion(env, height, 0, 1, &iHeight);
	return 0;
}
