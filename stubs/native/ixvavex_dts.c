/*
 * Stand-in for the native library ixvavex_dts, built here against Debian's libavformat,
 * libavcodec and libswresample. LosslessNative decodes the lossless and DSD formats the app
 * names into a WAV stream of packed PCM, read through the Kotlin Input.readAt callback;
 * DtsWaveNative finds and decodes DTS frames carried in a WAV file.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <libavformat/avformat.h>
#include <libavcodec/avcodec.h>
#include <libswresample/swresample.h>
#include <libavutil/channel_layout.h>
#include <libavutil/opt.h>

static JavaVM *vm;

JNIEXPORT jint JNI_OnLoad(JavaVM *jvm, void *reserved) {
    vm = jvm;
    return JNI_VERSION_1_6;
}

static JNIEnv *env_now(void) {
    JNIEnv *env;
    if ((*vm)->GetEnv(vm, (void **) &env, JNI_VERSION_1_6) != JNI_OK)
        (*vm)->AttachCurrentThread(vm, (void **) &env, NULL);
    return env;
}

/* One decoder: the source, the demuxer and decoder, and the WAV stream decoded so far. */
typedef struct {
    jobject source;
    jmethodID read_at;
    jbyteArray chunk;
    int64_t size, position;
    AVIOContext *io;
    AVFormatContext *format;
    AVCodecContext *codec;
    SwrContext *swr;
    AVPacket *packet;
    AVFrame *frame;
    int stream, bytes, channels, rate, ended;
    uint8_t *data;      /* header and PCM decoded so far */
    int64_t length;     /* bytes in data */
    int64_t capacity;
    int64_t total;      /* length of the whole WAV stream */
} Decoder;

static int io_read(void *opaque, uint8_t *buffer, int size) {
    Decoder *d = opaque;
    JNIEnv *env = env_now();
    if (d->position >= d->size) return AVERROR_EOF;
    if (size > 65536) size = 65536;
    if (d->chunk == NULL || (*env)->GetArrayLength(env, d->chunk) != size) {
        if (d->chunk) (*env)->DeleteGlobalRef(env, d->chunk);
        jbyteArray local = (*env)->NewByteArray(env, size);
        d->chunk = (*env)->NewGlobalRef(env, local);
        (*env)->DeleteLocalRef(env, local);
    }
    jint count = (*env)->CallIntMethod(env, d->source, d->read_at, (jlong) d->position, d->chunk);
    if ((*env)->ExceptionCheck(env)) { (*env)->ExceptionClear(env); return AVERROR(EIO); }
    if (count < 0) return AVERROR(EIO);
    if (count == 0) return AVERROR_EOF;
    (*env)->GetByteArrayRegion(env, d->chunk, 0, count, (jbyte *) buffer);
    d->position += count;
    return count;
}

static int64_t io_seek(void *opaque, int64_t offset, int whence) {
    Decoder *d = opaque;
    whence &= ~AVSEEK_FORCE;
    if (whence == AVSEEK_SIZE) return d->size;
    if (whence == SEEK_CUR) offset += d->position;
    else if (whence == SEEK_END) offset += d->size;
    if (offset < 0) return AVERROR(EINVAL);
    d->position = offset;
    return offset;
}

static void put_le(uint8_t *at, uint32_t value, int bytes) {
    for (int i = 0; i < bytes; i++) at[i] = (uint8_t) (value >> (8 * i));
}

/* The 44-byte header of a PCM WAV file. */
static void wav_header(uint8_t *h, int channels, int rate, int bytes, int64_t data) {
    memcpy(h, "RIFF", 4); put_le(h + 4, (uint32_t) (36 + data), 4); memcpy(h + 8, "WAVEfmt ", 8);
    put_le(h + 16, 16, 4); put_le(h + 20, 1, 2); put_le(h + 22, channels, 2); put_le(h + 24, rate, 4);
    put_le(h + 28, rate * channels * bytes, 4); put_le(h + 32, channels * bytes, 2); put_le(h + 34, bytes * 8, 2);
    memcpy(h + 36, "data", 4); put_le(h + 40, (uint32_t) data, 4);
}

static void append(Decoder *d, const uint8_t *bytes, int64_t count) {
    if (d->length + count > d->capacity) {
        d->capacity = (d->length + count) * 2;
        d->data = realloc(d->data, d->capacity);
    }
    memcpy(d->data + d->length, bytes, count);
    d->length += count;
}

static void convert(Decoder *d, AVFrame *frame) {
    int out = swr_get_out_samples(d->swr, frame ? frame->nb_samples : 0);
    if (out <= 0) return;
    uint8_t *buffer = malloc((size_t) out * d->channels * d->bytes);
    int got = swr_convert(d->swr, &buffer, out, frame ? (const uint8_t **) frame->extended_data : NULL, frame ? frame->nb_samples : 0);
    if (got > 0) append(d, buffer, (int64_t) got * d->channels * d->bytes);
    free(buffer);
}

/* Decodes until at least until bytes of the stream exist, or the source ends. */
static void decode_until(Decoder *d, int64_t until) {
    while (!d->ended && d->length < until) {
        int result = av_read_frame(d->format, d->packet);
        if (result < 0) {
            avcodec_send_packet(d->codec, NULL);
        } else if (d->packet->stream_index != d->stream) {
            av_packet_unref(d->packet);
            continue;
        } else {
            avcodec_send_packet(d->codec, d->packet);
            av_packet_unref(d->packet);
        }
        while (avcodec_receive_frame(d->codec, d->frame) == 0) {
            convert(d, d->frame);
            av_frame_unref(d->frame);
        }
        if (result < 0) {
            convert(d, NULL);
            d->ended = 1;
        }
    }
}

static void release(JNIEnv *env, Decoder *d) {
    if (d->swr) swr_free(&d->swr);
    if (d->codec) avcodec_free_context(&d->codec);
    if (d->format) avformat_close_input(&d->format);
    if (d->io) { av_freep(&d->io->buffer); avio_context_free(&d->io); }
    if (d->packet) av_packet_free(&d->packet);
    if (d->frame) av_frame_free(&d->frame);
    if (d->chunk) (*env)->DeleteGlobalRef(env, d->chunk);
    if (d->source) (*env)->DeleteGlobalRef(env, d->source);
    free(d->data);
    free(d);
}

/* Types: 1 aiff, 2 ape, 3 wv, 4 alac, 5 dsf, 6 dff, 7 iso, 8 wav or dop. Returns 0 with
 * result[0] the WAV stream's length and result[5] the handle; 1 when a WAV or MP4 holds audio
 * the regular path plays; -50001 for WavPack hybrid audio without its correction file. */
JNIEXPORT jint JNICALL Java_com_ixvavex_android_LosslessNative_open(JNIEnv *env, jobject self, jint type, jlong size, jobject source, jlongArray result) {
    Decoder *d = calloc(1, sizeof(Decoder));
    d->source = (*env)->NewGlobalRef(env, source);
    d->read_at = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, source), "readAt", "(J[B)I");
    d->size = size;
    if (type == 3) {
        /* A WavPack block header with the hybrid flag: the lossless audio needs the .wvc file. */
        uint8_t block[32];
        int got = io_read(d, block, 32);
        d->position = 0;
        if (got == 32 && !memcmp(block, "wvpk", 4) && (block[24] & 8)) { release(env, d); return -50001; }
    }
    d->io = avio_alloc_context(av_malloc(65536), 65536, 0, d, io_read, NULL, io_seek);
    d->format = avformat_alloc_context();
    d->format->pb = d->io;
    if (avformat_open_input(&d->format, NULL, NULL, NULL) < 0 || avformat_find_stream_info(d->format, NULL) < 0) {
        release(env, d);
        return -1;
    }
    const AVCodec *decoder = NULL;
    d->stream = av_find_best_stream(d->format, AVMEDIA_TYPE_AUDIO, -1, -1, &decoder, 0);
    if (d->stream < 0 || decoder == NULL) { release(env, d); return -2; }
    AVStream *stream = d->format->streams[d->stream];
    enum AVCodecID id = stream->codecpar->codec_id;
    int pcm = id >= AV_CODEC_ID_PCM_S16LE && id < AV_CODEC_ID_ADPCM_IMA_QT && id != AV_CODEC_ID_PCM_DVD;
    /* A WAV of plain PCM, or of DTS frames (DtsWaveNative's part), goes the regular way. */
    if ((type == 8 && (pcm || id == AV_CODEC_ID_DTS)) || (type == 4 && id != AV_CODEC_ID_ALAC)) { release(env, d); return 1; }
    d->codec = avcodec_alloc_context3(decoder);
    avcodec_parameters_to_context(d->codec, stream->codecpar);
    if (avcodec_open2(d->codec, decoder, NULL) < 0) { release(env, d); return -3; }
    int depth = d->codec->bits_per_raw_sample ? d->codec->bits_per_raw_sample : av_get_bytes_per_sample(d->codec->sample_fmt) * 8;
    d->bytes = depth <= 16 || id == AV_CODEC_ID_DSD_LSBF || id == AV_CODEC_ID_DSD_MSBF || id == AV_CODEC_ID_DSD_LSBF_PLANAR || id == AV_CODEC_ID_DSD_MSBF_PLANAR ? 2 : 4;
    d->channels = d->codec->ch_layout.nb_channels;
    d->rate = d->codec->sample_rate;
    AVChannelLayout layout;
    av_channel_layout_default(&layout, d->channels);
    if (swr_alloc_set_opts2(&d->swr, &layout, d->bytes == 2 ? AV_SAMPLE_FMT_S16 : AV_SAMPLE_FMT_S32, d->rate,
            &d->codec->ch_layout, d->codec->sample_fmt, d->rate, 0, NULL) < 0 || swr_init(d->swr) < 0) {
        release(env, d);
        return -4;
    }
    d->packet = av_packet_alloc();
    d->frame = av_frame_alloc();
    int64_t samples = stream->duration != AV_NOPTS_VALUE
        ? av_rescale_q(stream->duration, stream->time_base, (AVRational) {1, d->rate})
        : av_rescale(d->format->duration, d->rate, AV_TIME_BASE);
    int64_t data = samples * d->channels * d->bytes;
    uint8_t header[44];
    wav_header(header, d->channels, d->rate, d->bytes, data);
    append(d, header, 44);
    d->total = 44 + data;
    jlong values[7] = {d->total, d->rate, d->channels, d->bytes * 8, samples, (jlong) (intptr_t) d, 0};
    (*env)->SetLongArrayRegion(env, result, 0, 7, values);
    return 0;
}

/* Copies decoded bytes at position; past what the source held, silence fills up to the length. */
JNIEXPORT jint JNICALL Java_com_ixvavex_android_LosslessNative_read(JNIEnv *env, jobject self, jlong pointer, jlong position, jbyteArray output, jint offset, jint length) {
    Decoder *d = (Decoder *) (intptr_t) pointer;
    if (position >= d->total) return -1;
    if (position + length > d->total) length = (jint) (d->total - position);
    decode_until(d, position + length);
    jint available = position < d->length ? (jint) (d->length - position < length ? d->length - position : length) : 0;
    if (available > 0) (*env)->SetByteArrayRegion(env, output, offset, available, (const jbyte *) d->data + position);
    if (available < length) {
        jbyte *zero = calloc(length - available, 1);
        (*env)->SetByteArrayRegion(env, output, offset + available, length - available, zero);
        free(zero);
    }
    return length;
}

JNIEXPORT void JNICALL Java_com_ixvavex_android_LosslessNative_close(JNIEnv *env, jobject self, jlong pointer) {
    if (pointer) release(env, (Decoder *) (intptr_t) pointer);
}

/* DTS in WAV. fields: [0] offset of the first frame, [1] bytes per frame in the file, [2] frames,
 * [3] decoded bytes per frame and channel (16-bit), [4] sample rate; output has six channels. */

static int dts_sync(const uint8_t *p) {
    return (p[0] == 0x7F && p[1] == 0xFE && p[2] == 0x80 && p[3] == 0x01) ||
           (p[0] == 0xFE && p[1] == 0x7F && p[2] == 0x01 && p[3] == 0x80) ||
           (p[0] == 0x1F && p[1] == 0xFF && p[2] == 0xE8 && p[3] == 0x00) ||
           (p[0] == 0xFF && p[1] == 0x1F && p[2] == 0x00 && p[3] == 0xE8);
}

static AVCodecContext *dts_decoder(void) {
    const AVCodec *codec = avcodec_find_decoder(AV_CODEC_ID_DTS);
    AVCodecContext *context = avcodec_alloc_context3(codec);
    av_opt_set_int(context, "core_only", 1, AV_OPT_SEARCH_CHILDREN);
    if (avcodec_open2(context, codec, NULL) < 0) avcodec_free_context(&context);
    return context;
}

/* Decodes count frames of the given size; the first skip are decoded and dropped. Writes six
 * channels of 16-bit PCM to out, at most limit bytes; returns the samples of one frame, or -1. */
static int dts_run(const uint8_t *input, int frame_size, int count, int skip, uint8_t *out, int64_t limit) {
    AVCodecContext *codec = dts_decoder();
    if (!codec) return -1;
    AVPacket *packet = av_packet_alloc();
    AVFrame *frame = av_frame_alloc();
    SwrContext *swr = NULL;
    int samples = -1;
    int64_t written = 0;
    for (int i = 0; i < count; i++) {
        av_new_packet(packet, frame_size);
        memcpy(packet->data, input + (int64_t) i * frame_size, frame_size);
        int sent = avcodec_send_packet(codec, packet);
        av_packet_unref(packet);
        if (sent < 0) { samples = -1; break; }
        while (avcodec_receive_frame(codec, frame) == 0) {
            samples = frame->nb_samples;
            if (!swr) {
                AVChannelLayout six = AV_CHANNEL_LAYOUT_5POINT1;
                swr_alloc_set_opts2(&swr, &six, AV_SAMPLE_FMT_S16, frame->sample_rate, &frame->ch_layout, frame->format, frame->sample_rate, 0, NULL);
                swr_init(swr);
            }
            if (i >= skip && out) {
                uint8_t *buffer = malloc((size_t) frame->nb_samples * 12 + 256);
                int got = swr_convert(swr, &buffer, frame->nb_samples + 16, (const uint8_t **) frame->extended_data, frame->nb_samples);
                int64_t bytes = (int64_t) (got > 0 ? got : 0) * 12;
                if (written + bytes > limit) bytes = limit - written;
                memcpy(out + written, buffer, bytes);
                written += bytes;
                free(buffer);
            }
            av_frame_unref(frame);
        }
    }
    if (swr) swr_free(&swr);
    av_frame_free(&frame);
    av_packet_free(&packet);
    avcodec_free_context(&codec);
    return samples;
}

JNIEXPORT jint JNICALL Java_com_ixvavex_android_DtsWaveNative_probe(JNIEnv *env, jobject self, jbyteArray input, jint length, jintArray fields) {
    jbyte *bytes = (*env)->GetByteArrayElements(env, input, NULL);
    const uint8_t *p = (const uint8_t *) bytes;
    jint result = -1;
    if (length < 12 || memcmp(p, "RIFF", 4) || memcmp(p + 8, "WAVE", 4)) goto done;
    int64_t at = 12, data = -1, data_size = 0;
    while (at + 8 <= length) {
        uint32_t chunk = p[at + 4] | p[at + 5] << 8 | p[at + 6] << 16 | (uint32_t) p[at + 7] << 24;
        if (!memcmp(p + at, "data", 4)) { data = at + 8; data_size = chunk; break; }
        at += 8 + chunk + (chunk & 1);
    }
    result = 0;
    if (data < 0 || data + 4 > length || !dts_sync(p + data)) goto done;
    /* Frames keep one size. 16-bit streams give it in the core header (FSIZE, big-endian or
     * byte-swapped); 14-bit ones, from the next sync word that a third one confirms. */
    uint8_t h[8];
    int frame_size = 0;
    if (p[data] == 0x7F || p[data] == 0xFE) {
        for (int i = 0; i < 8; i++) h[i] = p[data] == 0x7F ? p[data + i] : p[data + (i ^ 1)];
        frame_size = (((h[5] & 3) << 12) | (h[6] << 4) | (h[7] >> 4)) + 1;
    } else {
        for (int64_t next = data + 4; next + 4 <= length; next++) {
            int64_t step = next - data;
            if (dts_sync(p + next) && (next + step + 4 > length || dts_sync(p + next + step))) { frame_size = (int) step; break; }
        }
    }
    if (frame_size < 96 || data + frame_size > length) { result = -1; goto done; }
    int frames = (int) (data_size / frame_size);
    AVCodecContext *probe = dts_decoder();
    int rate = 0, samples = 0;
    if (probe) {
        AVPacket *packet = av_packet_alloc();
        AVFrame *frame = av_frame_alloc();
        av_new_packet(packet, frame_size);
        memcpy(packet->data, p + data, frame_size);
        if (avcodec_send_packet(probe, packet) >= 0 && avcodec_receive_frame(probe, frame) == 0) {
            rate = frame->sample_rate;
            samples = frame->nb_samples;
        }
        av_frame_free(&frame);
        av_packet_free(&packet);
        avcodec_free_context(&probe);
    }
    if (samples <= 0 || rate <= 0 || frames <= 0) { result = -1; goto done; }
    jint values[5] = {(jint) data, frame_size, frames, samples * 2, rate};
    (*env)->SetIntArrayRegion(env, fields, 0, 5, values);
    result = 1;
done:
    (*env)->ReleaseByteArrayElements(env, input, bytes, JNI_ABORT);
    return result;
}

JNIEXPORT jbyteArray JNICALL Java_com_ixvavex_android_DtsWaveNative_header(JNIEnv *env, jobject self, jintArray fields) {
    jint f[5];
    (*env)->GetIntArrayRegion(env, fields, 0, 5, f);
    uint8_t header[44];
    wav_header(header, 6, f[4], 2, (int64_t) f[2] * f[3] * 6);
    jbyteArray out = (*env)->NewByteArray(env, 44);
    (*env)->SetByteArrayRegion(env, out, 0, 44, (const jbyte *) header);
    return out;
}

JNIEXPORT jint JNICALL Java_com_ixvavex_android_DtsWaveNative_decode(JNIEnv *env, jobject self, jintArray fields, jbyteArray input, jint frames, jint preroll, jbyteArray output) {
    jint f[5];
    (*env)->GetIntArrayRegion(env, fields, 0, 5, f);
    jbyte *in = (*env)->GetByteArrayElements(env, input, NULL);
    jsize limit = (*env)->GetArrayLength(env, output);
    uint8_t *out = calloc(limit, 1);
    int samples = dts_run((const uint8_t *) in, f[1], frames, preroll, out, limit);
    (*env)->ReleaseByteArrayElements(env, input, in, JNI_ABORT);
    (*env)->SetByteArrayRegion(env, output, 0, limit, (const jbyte *) out);
    free(out);
    return samples > 0 ? 0 : -1;
}
