// Stand-in for ExoPlayer 2.8's MediaCodecUtil (com.google.android.exoplayer2.mediacodec), which no
// registry serves. The stand-in player queries no decoders; only the error of a failed query is
// used.
package com.google.android.exoplayer2.mediacodec;

public final class MediaCodecUtil {

    /** The platform's decoder list could not be read. */
    public static class DecoderQueryException extends Exception {
        public DecoderQueryException(Throwable cause) {
            super("Failed to query underlying media codecs", cause);
        }
    }

    private MediaCodecUtil() {
    }
}
