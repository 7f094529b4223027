/*
 * Keeps playback state per screen and computes each position lazily. A State stores a position
 * together with the clock reading, in nanoseconds, at which that position was correct, and advance
 * adds the time elapsed since then while playing. Every transition (play, pause, resume, seek,
 * stop, clear) resets that reading, so time is counted only from the transition on. configure and
 * define swap in new definitions but keep a screen's running state when its source and live flag
 * are unchanged. snapshot turns the advanced states into protocol screens. Every public method is
 * synchronized on the instance, so the map and its States are changed by one caller at a time.
 */
package com.telmeza.transport;

import com.telmeza.api.addon.ScreenDirector;
import com.telmeza.api.addon.ScreenState;
import com.telmeza.api.addon.ServerScreen;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.function.LongSupplier;

/**
 * The screen driver: the playback state machine behind every screen.
 *
 * <p>Positions are folded forward from the injected clock whenever a
 * screen is read or changes state.
 */
public final class VoiceCinema implements ScreenDirector {
    // Playback state of one screen.
    private static final class State {
        /**
         * Replaced in place by configure or define when the source is unchanged, leaving position
         * and playing untouched.
         */
        private ServerScreen definition;
        /**
         * Starts as the definition's source but is changed by play and cleared by clear
         * independently of the definition.
         */
        private String source;
        private boolean playing;
        private double position;
        /**
         * Clock reading in nanoseconds at which position was last brought up to date.
         */
        private long basedAt;

        State(ServerScreen definition, long now) {
            this.definition = definition;
            this.source = definition.source();
            // A definition marked playing but with no source starts stopped.
            this.playing = definition.playing() && definition.source() != null;
            this.basedAt = now;
        }

        /**
         * Folds the time elapsed since the last transition into the
         * position; live screens report {@code -1}.
         */
        double advance(long now) {
            // Returns before rebasing; a live screen has no position to fold.
            if (definition.live()) return -1.0;
            if (playing) {
                // Negative gaps count as zero; nanoseconds become seconds, so 1_500_000_000
                // elapsed adds 1.5.
                position += Math.max(0, now - basedAt) / 1_000_000_000.0;
                double duration = definition.durationSeconds();
                // A duration of zero or less means no known length, so the position grows without
                // bound.
                if (duration > 0 && position >= duration) {
                    // For example, position 12.5 with duration 10 becomes 2.5, and a gap spanning
                    // several passes still lands inside one pass.
                    if (definition.loop()) {
                        // A remainder rather than 0: the time past the
                        // edge belongs to the next pass.
                        position %= duration;
                    } else {
                        // A non-looping screen clamps at its end and stops, so later reads keep
                        // returning the duration.
                        position = duration;
                        playing = false;
                    }
                }
            }
            // Rebasing stops the same interval from being added again on the next read.
            basedAt = now;
            return position;
        }
    }

    /**
     * Insertion order is the order in which ids, states and snapshot report screens.
     */
    private final Map<String, State> screens = new LinkedHashMap<>();
    private final LongSupplier clock;

    /**
     * nanoTime is monotonic, so wall-clock adjustments do not move positions.
     */
    public VoiceCinema() { this(System::nanoTime); }

    /** The clock is injected so playback can be driven without sleeping. */
    public VoiceCinema(LongSupplier nanoClock) {
        this.clock = nanoClock;
    }

    @Override
    public synchronized void configure(List<ServerScreen> definitions) {
        // Built fresh so screens missing from the new list are dropped, while states of kept
        // screens are reused.
        Map<String, State> updated = new LinkedHashMap<>();
        for (ServerScreen definition : definitions) {
            State existing = screens.get(definition.id());
            // Keep the playback of a screen whose source did not change.
            if (existing != null && sameSource(existing.definition, definition)) {
                existing.definition = definition;
                updated.put(definition.id(), existing);
            } else {
                // A changed or new screen starts from its definition at the current clock reading.
                updated.put(definition.id(), new State(definition, clock.getAsLong()));
            }
        }
        // Contents are replaced while the same map instance is kept.
        screens.clear();
        screens.putAll(updated);
    }

    private static boolean sameSource(ServerScreen before, ServerScreen after) {
        // A change of live flag counts as a new source, so switching between live and non-live
        // resets playback.
        return Objects.equals(before.source(), after.source()) && before.live() == after.live();
    }

    @Override
    public synchronized List<ScreenState> states() {
        // One clock reading for all screens advances them to the same instant.
        long now = clock.getAsLong();
        List<ScreenState> out = new ArrayList<>(screens.size());
        for (State state : screens.values()) {
            double position = state.advance(now);
            // A screen is reported as playing only when it also has a source.
            out.add(new ScreenState(state.definition, state.source,
                    state.playing && state.source != null, position));
        }
        return List.copyOf(out);
    }

    public synchronized List<CinemaProtocol.Screen> snapshot() {
        List<CinemaProtocol.Screen> out = new ArrayList<>(screens.size());
        // Calling states() advances every position first; the monitor is re-entrant, so this
        // nested synchronized call does not block.
        for (ScreenState screenState : states()) {
            ServerScreen defined = screenState.screen();
            List<CinemaProtocol.Speaker> speakers = new ArrayList<>(defined.speakers().size());
            for (ServerScreen.Speaker speaker : defined.speakers()) {
                speakers.add(new CinemaProtocol.Speaker(speaker.x(), speaker.y(), speaker.z(),
                        CinemaProtocol.Facing.valueOf(speaker.facing().name()), speaker.rangeBlocks()));
            }
            out.add(new CinemaProtocol.Screen(defined.id(), defined.world(), defined.x(), defined.y(), defined.z(),
                    CinemaProtocol.Facing.valueOf(defined.facing().name()),
                    defined.widthBlocks(), defined.heightBlocks(),
                    screenState.source(), screenState.playing(), screenState.positionSeconds(),
                    defined.pixelWidth(), defined.pixelHeight(), speakers));
        }
        return List.copyOf(out);
    }

    @Override
    public synchronized List<String> ids() {
        return List.copyOf(screens.keySet());
    }

    @Override
    public synchronized boolean has(String id) {
        return screens.containsKey(normalise(id));
    }

    @Override
    public synchronized int size() {
        return screens.size();
    }

    @Override
    public synchronized boolean play(String id, String source, double at) {
        State state = screens.get(normalise(id));
        if (state == null) return false;
        // A null or blank source keeps the current one, so play can restart what is already
        // loaded.
        if (source != null && !source.isBlank()) {
            state.source = source.trim();
        }
        // Nothing to show is not started.
        if (state.source == null) return false;
        // The start offset is used only for non-live screens with a finite, non-negative value;
        // otherwise playback starts at 0, so play(id, null, 30) on a non-live screen starts at 30.
        state.position = !state.definition.live() && Double.isFinite(at) && at >= 0 ? at : 0;
        state.basedAt = clock.getAsLong();
        state.playing = true;
        return true;
    }

    @Override
    public synchronized boolean pause(String id) {
        State state = screens.get(normalise(id));
        if (state == null) return false;
        // Folding before clearing playing keeps the time played up to the pause.
        state.advance(clock.getAsLong());
        state.playing = false;
        return true;
    }

    @Override
    public synchronized boolean resume(String id) {
        State state = screens.get(normalise(id));
        if (state == null || state.source == null) return false;
        // Continue from where it stopped, not from where it was started.
        state.basedAt = clock.getAsLong();
        state.playing = true;
        return true;
    }

    @Override
    public synchronized boolean seek(String id, double seconds) {
        State state = screens.get(normalise(id));
        // Live screens and NaN, infinite or negative targets are refused; a target past the
        // duration is accepted and, while playing, wrapped or clamped by the next advance.
        if (state == null || state.definition.live()
                || !Double.isFinite(seconds) || seconds < 0) return false;
        state.position = seconds;
        // The playing flag is untouched, so seeking a paused screen leaves it paused.
        state.basedAt = clock.getAsLong();
        return true;
    }

    @Override
    public synchronized boolean stop(String id) {
        State state = screens.get(normalise(id));
        if (state == null) return false;
        // The source is kept, so resume or play can start it again from 0.
        state.playing = false;
        state.position = 0;
        state.basedAt = clock.getAsLong();
        return true;
    }

    @Override
    public synchronized boolean clear(String id) {
        State state = screens.get(normalise(id));
        if (state == null) return false;
        // With the source gone, resume returns false until play supplies a new one.
        state.source = null;
        state.playing = false;
        state.position = 0;
        state.basedAt = clock.getAsLong();
        return true;
    }

    @Override
    public synchronized void define(ServerScreen screen) {
        // Same rule as a reload: an unchanged source keeps its playback,
        // a new one starts fresh.
        State existing = screens.get(screen.id());
        // Unlike configure, this only adds or updates one screen and never removes others.
        if (existing != null && sameSource(existing.definition, screen)) {
            existing.definition = screen;
        } else {
            screens.put(screen.id(), new State(screen, clock.getAsLong()));
        }
    }

    @Override
    public synchronized boolean remove(String id) {
        return screens.remove(normalise(id)) != null;
    }

    @Override
    public synchronized ScreenState state(String id) {
        State state = screens.get(normalise(id));
        if (state == null) return null;
        // Reading a single screen also folds its position forward.
        double position = state.advance(clock.getAsLong());
        return new ScreenState(state.definition, state.source,
                state.playing && state.source != null, position);
    }

    private static String normalise(String id) {
        // A null id is normalised instead of throwing.
        return id == null ? "" : id.trim().toLowerCase(Locale.ROOT);
    }
}
