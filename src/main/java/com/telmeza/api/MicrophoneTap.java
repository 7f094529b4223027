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

    /**
     * The speaker's voice connection ended (they disconnected or left the game); their next frame
     * starts a stream. A speaker who loses telmeza.bridge is not reported: their frames stop, and
     * the next one they may share starts a stream.
     */
    void onSpeakerGone(UUID speaker);
}
