/*
 * One microphone frame as a MicrophoneTap receives it.
 */
package com.telmeza.api;

import java.util.UUID;

/**
 * One frame of a speaker's microphone.
 *
 * @param speaker       the speaking player
 * @param stream        the client's stream id; a new id starts a new stream
 * @param sequence      the frame's sequence number within the stream
 * @param startOfStream whether this is the first frame of a stream
 * @param opus          the Opus packet, 48 kHz mono
 * @param pcm           20 ms of 48 kHz mono PCM decoded from it, or null for OPUS subscribers
 *                      and when decoding is unavailable
 */
public record MicrophoneAudio(UUID speaker, long stream, long sequence, boolean startOfStream,
                              byte[] opus, short[] pcm) {
}
