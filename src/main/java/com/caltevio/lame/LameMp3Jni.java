package com.caltevio.lame;

/**
 * JNI bridge to the LAME MP3 encoder: raw 16-bit PCM files in, MP3 files out.
 */
public class LameMp3Jni {
    static {
        System.loadLibrary("lame-lib");
    }

    /**
     * bitRate is in kbit/s; mode is LAME's MPEG mode and quality its 0 (best) to 9 (fastest).
     */
    public native void initEncoder(int numChannels, int sampleRate, int bitRate, int mode, int quality);

    /**
     * Encodes the big-endian 16-bit PCM file source into the MP3 file target; 0 on success.
     */
    public native int encodeFile(String source, String target);
}
