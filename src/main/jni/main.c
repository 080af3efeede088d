/*
 * "main": FFMpegCodec's natives. One decoder at a time, opened by InitDecoder for the codec ids
 * of Defines (1001 H.264, 1002 MPEG-4, 1003 MJPEG); DecoderNal turns a frame's coded data into
 * an RGB565 picture (the machine's byte order, as Bitmap.Config.RGB_565 reads it) of the size
 * InitDecoder was given.
 */
#include <jni.h>
#include <libavcodec/avcodec.h>
#include <libswscale/swscale.h>
#include <libavutil/imgutils.h>

static AVCodecContext *context = NULL;
static AVFrame *frame = NULL;
static AVPacket *packet = NULL;
static struct SwsContext *scaler = NULL;
static int out_width = 0, out_height = 0;

static void close_decoder(void)
{
	sws_freeContext(scaler);
	scaler = NULL;
	av_packet_free(&packet);
	av_frame_free(&frame);
	avcodec_free_context(&context);
}

JNIEXPORT jint JNICALL Java_com_ralnoto_codec_FFMpegCodec_InitDecoder(JNIEnv *env, jobject self,
		jint width, jint height, jint codec_id)
{
	enum AVCodecID id;
	const AVCodec *codec;

	switch (codec_id) {
	case 1001: id = AV_CODEC_ID_H264; break;
	case 1002: id = AV_CODEC_ID_MPEG4; break;
	case 1003: id = AV_CODEC_ID_MJPEG; break;
	default: return -1;
	}
	if (width <= 0 || height <= 0)
		return -1;
	close_decoder();
	codec = avcodec_find_decoder(id);
	if (codec == NULL || (context = avcodec_alloc_context3(codec)) == NULL)
		return -1;
	context->thread_count = 1;
	frame = av_frame_alloc();
	packet = av_packet_alloc();
	if (frame == NULL || packet == NULL || avcodec_open2(context, codec, NULL) < 0) {
		close_decoder();
		return -1;
	}
	out_width = width;
	out_height = height;
	return 1;
}

JNIEXPORT jint JNICALL Java_com_ralnoto_codec_FFMpegCodec_UninitDecoder(JNIEnv *env, jobject self)
{
	close_decoder();
	return 1;
}

JNIEXPORT jint JNICALL Java_com_ralnoto_codec_FFMpegCodec_DecoderNal(JNIEnv *env, jobject self,
		jbyteArray in, jint in_size, jbyteArray out)
{
	int result;
	jbyte *pixels;
	uint8_t *planes[4];
	int strides[4];

	if (context == NULL || in == NULL || out == NULL || in_size <= 0
			|| in_size > (*env)->GetArrayLength(env, in))
		return -1;
	if (av_new_packet(packet, in_size) < 0)
		return -1;
	(*env)->GetByteArrayRegion(env, in, 0, in_size, (jbyte *) packet->data);
	result = avcodec_send_packet(context, packet);
	av_packet_unref(packet);
	if (result < 0)
		return -1;
	result = avcodec_receive_frame(context, frame);
	if (result == AVERROR(EAGAIN))
		return 0;
	if (result < 0)
		return -1;
	if ((*env)->GetArrayLength(env, out) < out_width * out_height * 2)
		return -1;
	scaler = sws_getCachedContext(scaler, frame->width, frame->height, frame->format,
			out_width, out_height, AV_PIX_FMT_RGB565, SWS_BILINEAR, NULL, NULL, NULL);
	if (scaler == NULL)
		return -1;
	pixels = (*env)->GetByteArrayElements(env, out, NULL);
	av_image_fill_arrays(planes, strides, (uint8_t *) pixels, AV_PIX_FMT_RGB565, out_width, out_height, 1);
	sws_scale(scaler, (const uint8_t * const *) frame->data, frame->linesize, 0, frame->height, planes, strides);
	(*env)->ReleaseByteArrayElements(env, out, pixels, 0);
	return 1;
}
