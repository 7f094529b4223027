/*
 * Fans each speaker's Opus frames out to a bounded set of subscriber callbacks on the caller's
 * thread. It decodes to PCM only while some open subscription asked for that format. subscribe
 * registers a Subscription when taps are enabled and the cap has room. frame tracks each speaker's
 * stream id to flag the first frame of a new stream and decodes through a per-speaker
 * SpeakerDecoder. It gives each subscription either the PCM-bearing record or an Opus-only one. A
 * subscriber that throws is closed and logged; apply and close tear subscriptions down, and
 * decoders are released once no PCM subscriber remains.
 */
package com.telmeza.transport;

import com.telmeza.api.MicrophoneAudio;
import com.telmeza.api.MicrophoneTap;
import com.telmeza.api.MicrophoneTapHandle;

import de.maxhenkel.opus4j.OpusDecoder;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/** Bounded registry of synchronous microphone subscribers. */
public final class MicrophoneTaps implements AutoCloseable {
    /**
     * Both loggers do nothing until logTo installs consumers.
     */
    private volatile Consumer<String> logInfo = message -> {};
    private volatile Consumer<String> logWarning = message -> {};
    private volatile MicrophoneTapSettings settings = MicrophoneTapSettings.DISABLED;
    /**
     * Copy-on-write lets frame iterate while subscriptions close and remove themselves mid-loop.
     */
    private final CopyOnWriteArrayList<Subscription> subscriptions = new CopyOnWriteArrayList<>();
    /**
     * Owners already announced; the info line is logged once per owner until close clears the set.
     */
    private final Set<String> announced = ConcurrentHashMap.newKeySet();
    private final Map<UUID, SpeakerDecoder> decoders = new ConcurrentHashMap<>();
    /**
     * The last stream id seen per speaker; a different id marks the start of a new stream.
     */
    private final Map<UUID, Long> streams = new ConcurrentHashMap<>();
    private volatile boolean closed;

    /**
     * A null argument leaves the current logger in place.
     */
    public void logTo(Consumer<String> info, Consumer<String> warning) {
        if (info != null) logInfo = info;
        if (warning != null) logWarning = warning;
    }

    public void apply(MicrophoneTapSettings value) {
        MicrophoneTapSettings previous = settings;
        settings = value == null ? MicrophoneTapSettings.DISABLED : value;
        // Only a change from enabled to disabled closes open subscriptions; enabling again does
        // not reopen them.
        if (previous.enabled() && !settings.enabled() && !subscriptions.isEmpty()) {
            logInfo.accept("microphone-tap.enabled is now false; closing "
                    + subscriptions.size() + " microphone subscription(s)");
            closeAll();
        }
    }

    public boolean isEnabled() {
        return settings.enabled() && !closed;
    }

    public int size() {
        return subscriptions.size();
    }

    public MicrophoneTapHandle subscribe(String owner, MicrophoneTap.Format format, MicrophoneTap tap) {
        Objects.requireNonNull(owner, "owner");
        Objects.requireNonNull(format, "format");
        Objects.requireNonNull(tap, "tap");
        if (closed) throw new IllegalStateException("TelmeZa is shutting down");
        if (!settings.enabled()) {
            throw new IllegalStateException("Microphone taps are disabled. Set microphone-tap.enabled to true"
                    + " and run /ssvc-server reload.");
        }
        Subscription subscription;
        // The lock makes the size check and add atomic, so concurrent subscribe calls cannot
        // exceed MAX_SUBSCRIPTIONS.
        synchronized (this) {
            if (subscriptions.size() >= MicrophoneTapSettings.MAX_SUBSCRIPTIONS) {
                throw new IllegalStateException("Maximum " + MicrophoneTapSettings.MAX_SUBSCRIPTIONS
                        + " microphone subscriptions");
            }
            subscription = new Subscription(owner, format, tap);
            subscriptions.add(subscription);
            if (announced.add(owner)) {
                logInfo.accept(owner + " is now receiving player microphone audio through the TelmeZa"
                        + " microphone tap (" + format + "). Players need " + MicrophoneTapSettings.PERMISSION
                        + " for their audio to reach it.");
            }
        }
        return subscription;
    }

    public void closeOwner(String owner) {
        if (subscriptions.isEmpty()) return;
        // Matches are collected into a list before closing, since each close removes its
        // subscription from subscriptions.
        subscriptions.stream()
                .filter(subscription -> subscription.owner.equals(owner))
                .toList()
                .forEach(Subscription::close);
    }

    /** Delivers one Opus frame from a speaker to every open subscription. */
    public void frame(UUID speaker,
               long stream,
               long sequence,
               byte[] opus,
               boolean permitted) {
        if (subscriptions.isEmpty() || closed) return;
        // An unpermitted speaker's stream id and decoder are discarded, so their next permitted
        // frame counts as a start of stream.
        if (!permitted) {
            forget(speaker);
            return;
        }
        Long previous = streams.put(speaker, stream);
        // Example: frames with stream ids 7, 7, 8 give true, false, true, and the first frame
        // after forget is always true.
        boolean startOfStream = previous == null || previous != stream;
        short[] pcm = null;
        // PCM is decoded only when an open PCM subscriber exists; pcm also stays null when the
        // decoder has failed.
        if (wantsPcm()) pcm = decode(speaker, opus, startOfStream);
        MicrophoneAudio audio = new MicrophoneAudio(
                speaker, stream, sequence, startOfStream, opus, pcm);
        // Opus subscribers get a record without PCM; when nothing was decoded, both names refer to
        // the same record.
        MicrophoneAudio opusOnly = pcm == null ? audio : new MicrophoneAudio(
                speaker, stream, sequence, startOfStream, opus, null);
        for (Subscription subscription : subscriptions) {
            // Skips subscriptions closed earlier in this loop, which the iteration snapshot still
            // contains.
            if (subscription.closed) continue;
            deliver(subscription, subscription.format == MicrophoneTap.Format.PCM ? audio : opusOnly);
        }
    }

    /** Forgets a speaker's state and tells every open subscription the speaker is gone. */
    public void speakerGone(UUID speaker) {
        forget(speaker);
        if (subscriptions.isEmpty()) return;
        for (Subscription subscription : subscriptions) {
            if (subscription.closed) continue;
            try {
                subscription.tap.onSpeakerGone(speaker);
            } catch (Throwable failure) {
                fail(subscription, failure);
            }
        }
    }

    private void deliver(Subscription subscription, MicrophoneAudio audio) {
        try {
            subscription.tap.onAudio(audio);
        } catch (Throwable failure) {
            // Catching Throwable keeps one failing subscriber from stopping delivery to the others
            // or breaking the caller.
            fail(subscription, failure);
        }
    }

    private void fail(Subscription subscription, Throwable failure) {
        subscription.close();
        logWarning.accept("Closed " + subscription.owner + "'s microphone tap after it threw "
                + failure.getClass().getSimpleName()
                + (failure.getMessage() == null ? "" : ": " + failure.getMessage()));
    }

    private boolean wantsPcm() {
        for (Subscription subscription : subscriptions) {
            if (!subscription.closed && subscription.format == MicrophoneTap.Format.PCM) return true;
        }
        return false;
    }

    private short[] decode(UUID speaker, byte[] opus, boolean startOfStream) {
        // Each speaker's decoder is created on their first PCM frame.
        SpeakerDecoder decoder = decoders.computeIfAbsent(speaker, ignored -> new SpeakerDecoder());
        return decoder.decode(opus, startOfStream, logWarning);
    }

    private void forget(UUID speaker) {
        streams.remove(speaker);
        SpeakerDecoder decoder = decoders.remove(speaker);
        if (decoder != null) decoder.close();
    }

    private void closeAll() {
        if (subscriptions.isEmpty()) return;
        List.copyOf(subscriptions).forEach(Subscription::close);
    }

    /**
     * Each decoder leaves the map before it is closed, so the next PCM frame builds a fresh one.
     */
    private void dropDecoders() {
        for (UUID speaker : List.copyOf(decoders.keySet())) {
            SpeakerDecoder decoder = decoders.remove(speaker);
            if (decoder != null) decoder.close();
        }
    }

    @Override
    public void close() {
        // Set first, so frame and subscribe stop doing work while teardown runs.
        closed = true;
        closeAll();
        dropDecoders();
        streams.clear();
        announced.clear();
    }

    private final class Subscription implements MicrophoneTapHandle {
        private final String owner;
        private final MicrophoneTap.Format format;
        private final MicrophoneTap tap;
        private volatile boolean closed;

        Subscription(String owner, MicrophoneTap.Format format, MicrophoneTap tap) {
            this.owner = owner;
            this.format = format;
            this.tap = tap;
        }

        @Override
        public void close() {
            // A second close returns here, so removal and decoder cleanup run once.
            if (closed) return;
            closed = true;
            subscriptions.remove(this);
            // When the last PCM subscriber leaves, every decoder is released; a later PCM
            // subscriber starts with fresh decoder state.
            if (format == MicrophoneTap.Format.PCM && !wantsPcm()) dropDecoders();
        }

        @Override
        public boolean isClosed() {
            return closed;
        }
    }

    /** One Opus decoder per speaker, reset at stream boundaries. */
    private static final class SpeakerDecoder {
        private OpusDecoder delegate;
        /**
         * Once set, by a failure or by close, this decoder returns null for every frame; a new
         * decoder built after forget or dropDecoders tries again.
         */
        private boolean unavailable;

        synchronized short[] decode(byte[] opus, boolean startOfStream, Consumer<String> logWarning) {
            if (unavailable) return null;
            try {
                if (delegate == null) {
                    // 48 kHz mono with 960-sample frames, which is 20 ms of audio per frame.
                    delegate = new OpusDecoder(48000, 1);
                    delegate.setFrameSize(960);
                } else if (startOfStream) {
                    delegate.resetState();
                }
                return delegate.decode(opus);
            } catch (Throwable failure) {
                // The first failure disables PCM for this speaker's decoder and releases the
                // native decoder before logging.
                unavailable = true;
                close();
                logWarning.accept("Microphone tap PCM decoding is unavailable on this platform;"
                        + " subscribers requesting PCM will receive Opus frames only: " + failure);
                return null;
            }
        }

        synchronized void close() {
            // forget and dropDecoders take a decoder out of the map before closing it, so a frame
            // still decoding on another thread must not build a native decoder no one would close.
            unavailable = true;
            if (delegate == null) return;
            try {
                delegate.close();
            } catch (Throwable ignored) {
                // Closing failures are ignored so teardown always completes.
            }
            // Cleared even when close threw, so later closes return early.
            delegate = null;
        }
    }
}
