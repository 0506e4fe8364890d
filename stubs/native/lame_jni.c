/*
 * JNI glue (liblame-lib.so) for com.caltevio.lame.LameMp3Jni over Debian's libmp3lame: encodes
 * a raw file of 16-bit PCM samples, big-endian as DataOutputStream.writeShort writes them, to MP3.
 */
#include <jni.h>
#include <stdio.h>
#include <lame/lame.h>

#define SAMPLES 4096

static lame_global_flags *encoder;

JNIEXPORT void JNICALL Java_com_caltevio_lame_LameMp3Jni_initEncoder(JNIEnv *env, jobject self,
        jint channels, jint sample_rate, jint bit_rate, jint mode, jint quality)
{
    if (encoder) lame_close(encoder);
    encoder = lame_init();
    lame_set_num_channels(encoder, channels);
    lame_set_in_samplerate(encoder, sample_rate);
    lame_set_out_samplerate(encoder, sample_rate);
    lame_set_brate(encoder, bit_rate);
    lame_set_mode(encoder, channels == 1 ? MONO : (MPEG_mode) mode);
    lame_set_quality(encoder, quality);
    if (lame_init_params(encoder) < 0) {
        lame_close(encoder);
        encoder = NULL;
    }
}

static int encode(FILE *in, FILE *out)
{
    unsigned char raw[SAMPLES * 2];
    short pcm[SAMPLES];
    unsigned char mp3[SAMPLES * 5 / 4 + 7200];
    size_t got;
    int n;

    while ((got = fread(raw, 2, SAMPLES, in)) > 0) {
        for (size_t i = 0; i < got; i++) pcm[i] = (short) (raw[2 * i] << 8 | raw[2 * i + 1]);
        n = lame_encode_buffer(encoder, pcm, pcm, (int) got, mp3, sizeof mp3);
        if (n < 0 || fwrite(mp3, 1, n, out) != (size_t) n) return -1;
    }
    n = lame_encode_flush(encoder, mp3, sizeof mp3);
    if (n < 0 || fwrite(mp3, 1, n, out) != (size_t) n) return -1;
    return ferror(in) ? -1 : 0;
}

JNIEXPORT jint JNICALL Java_com_caltevio_lame_LameMp3Jni_encodeFile(JNIEnv *env, jobject self,
        jstring source, jstring target)
{
    if (!encoder) return -1;
    const char *src = (*env)->GetStringUTFChars(env, source, NULL);
    const char *dst = (*env)->GetStringUTFChars(env, target, NULL);
    FILE *in = fopen(src, "rb");
    FILE *out = in ? fopen(dst, "wb") : NULL;
    int ret = in && out ? encode(in, out) : -1;
    if (in) fclose(in);
    if (out && fclose(out) != 0) ret = -1;
    (*env)->ReleaseStringUTFChars(env, source, src);
    (*env)->ReleaseStringUTFChars(env, target, dst);
    return ret;
}
