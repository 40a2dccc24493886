/* Stand-in for the H264Android native library: h264.com.h264Decoder's natives over FFmpeg's H.264 decoder (libavcodec). */
#include <jni.h>
#include <pthread.h>
#include <libavcodec/avcodec.h>

#define MAX_DECODERS 32

static AVCodecContext *decoders[MAX_DECODERS];
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

JNIEXPORT jint JNICALL Java_h264_com_h264Decoder_InitDecoder(JNIEnv *env, jobject obj)
{
	const AVCodec *codec = avcodec_find_decoder(AV_CODEC_ID_H264);
	AVCodecContext *ctx = avcodec_alloc_context3(codec);
	int id = MAX_DECODERS;

	if (ctx && avcodec_open2(ctx, codec, NULL) == 0) {
		pthread_mutex_lock(&lock);
		for (id = 0; id < MAX_DECODERS && decoders[id]; id++)
			;
		if (id < MAX_DECODERS)
			decoders[id] = ctx;
		pthread_mutex_unlock(&lock);
	}
	if (id == MAX_DECODERS) {
		avcodec_free_context(&ctx);
		return -1;
	}
	return id;
}

JNIEXPORT jint JNICALL Java_h264_com_h264Decoder_UninitDecoder(JNIEnv *env, jobject obj, jint decId)
{
	if (decId < 0 || decId >= MAX_DECODERS)
		return -1;
	pthread_mutex_lock(&lock);
	avcodec_free_context(&decoders[decId]);
	pthread_mutex_unlock(&lock);
	return 0;
}

/* Decodes one picture into yuv_buf as Y, U and V planes (4:2:0) of out_width x out_height.
 * Returns 1 with a picture, 0 when the decoder wants more data, < 0 on errors. */
JNIEXPORT jint JNICALL Java_h264_com_h264Decoder_DecoderNal(JNIEnv *env, jobject obj, jbyteArray in_buf, jint in_length,
		jint decId, jbyteArray yuv_buf, jintArray out_length, jint out_width, jint out_height, jint out_bytesPerPixel)
{
	AVCodecContext *ctx = decId >= 0 && decId < MAX_DECODERS ? decoders[decId] : NULL;
	AVPacket *pkt = av_packet_alloc();
	AVFrame *frame = av_frame_alloc();
	jint pos = 0;
	int ret = -1, p, y;

	if (ctx && av_new_packet(pkt, in_length) == 0) {
		(*env)->GetByteArrayRegion(env, in_buf, 0, in_length, (jbyte *)pkt->data);
		ret = avcodec_send_packet(ctx, pkt);
		if (ret == 0)
			ret = avcodec_receive_frame(ctx, frame);
		if (ret == AVERROR(EAGAIN))
			ret = 0;
		else if (ret == 0 && (frame->format != AV_PIX_FMT_YUV420P || frame->width != out_width
				|| frame->height != out_height
				|| (*env)->GetArrayLength(env, yuv_buf) < out_width * out_height * 3 / 2))
			ret = -1;
		else if (ret == 0) {
			for (p = 0; p < 3; p++) {
				int w = p ? out_width / 2 : out_width, h = p ? out_height / 2 : out_height;
				for (y = 0; y < h; y++, pos += w)
					(*env)->SetByteArrayRegion(env, yuv_buf, pos, w,
							(jbyte *)frame->data[p] + y * frame->linesize[p]);
			}
			(*env)->SetIntArrayRegion(env, out_length, 0, 1, &pos);
			ret = 1;
		}
	}
	av_frame_free(&frame);
	av_packet_free(&pkt);
	return ret;
}
