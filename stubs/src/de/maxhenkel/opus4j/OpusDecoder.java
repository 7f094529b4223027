/*
 * STAND-IN for opus4j's OpusDecoder, which no registry here serves: only the members MicrophoneTaps
 * calls, decoding for real by handing on to Concentus, a pure-Java Opus implementation. The plugin
 * jar does not carry it; the stand-in server's class path does.
 */
package de.maxhenkel.opus4j;

import io.github.jaredmdobson.concentus.OpusException;

public class OpusDecoder implements AutoCloseable {
    private final io.github.jaredmdobson.concentus.OpusDecoder decoder;
    private final int channels;
    private int frameSize = 960;

    public OpusDecoder(int sampleRate, int channels) throws OpusException {
        this.decoder = new io.github.jaredmdobson.concentus.OpusDecoder(sampleRate, channels);
        this.channels = channels;
    }

    /** Samples per channel that one decode may produce. */
    public void setFrameSize(int frameSize) {
        this.frameSize = frameSize;
    }

    /** The PCM in one Opus packet, interleaved when there is more than one channel. */
    public short[] decode(byte[] packet) throws OpusException {
        short[] out = new short[frameSize * channels];
        int samples = decoder.decode(packet, 0, packet.length, out, 0, frameSize, false);
        return samples * channels == out.length ? out : java.util.Arrays.copyOf(out, samples * channels);
    }

    public void resetState() {
        decoder.resetState();
    }

    @Override
    public void close() {
        // Concentus holds no native memory, so there is nothing to release.
    }
}
