// Stand-in for ExoPlayer 2.8's MediaCodecRenderer (com.google.android.exoplayer2.mediacodec), which
// no registry serves. The stand-in player has no decoders; only the error a decoder renderer
// reports is used.
package com.google.android.exoplayer2.mediacodec;

import com.google.android.exoplayer2.Format;

public abstract class MediaCodecRenderer {

    /** A decoder could not be found or set up for a format. */
    public static class DecoderInitializationException extends Exception {

        public final String mimeType;
        public final boolean secureDecoderRequired;
        /** The decoder that failed to start, or null when none was found. */
        public final String decoderName;

        public DecoderInitializationException(Format format, Throwable cause, boolean secureDecoderRequired,
                                              String decoderName) {
            super("Decoder init failed: " + decoderName + ", " + format, cause);
            this.mimeType = format == null ? null : format.sampleMimeType;
            this.secureDecoderRequired = secureDecoderRequired;
            this.decoderName = decoderName;
        }
    }

    /**
     * The private constructor means no renderer can extend this stub, unlike ExoPlayer's abstract
     * base class for decoder renderers.
     */
    private MediaCodecRenderer() {
    }
}
