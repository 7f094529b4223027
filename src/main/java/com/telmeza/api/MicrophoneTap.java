/*
 * What another plugin hands TelmeZa to receive players' microphone audio.
 */
package com.telmeza.api;

import java.util.UUID;

/** A receiver of microphone audio; called off the main thread. */
public interface MicrophoneTap {
    /** What a subscriber receives: the Opus frames alone, or also PCM decoded from them. */
    enum Format {
        OPUS, PCM
    }

    /** One frame from a speaker. */
    void onAudio(MicrophoneAudio audio);

    /** The speaker stopped sending, left or lost permission; their next frame starts a stream. */
    void onSpeakerGone(UUID speaker);
}
