/*
 * Answers placeholder queries about the voice service by delegating each call to whatever listener
 * the supplier returns at that moment, so a replaced or removed listener shows up on the next
 * query. With no listener, presence and activity queries answer false, counts and gains answer
 * zero and distance answers -1.0. The permission checks canSpeak, canListen and canSoundboard
 * answer true instead. Port, URL and routing come from the settings supplier, with routing
 * preferring the running listener's own. Name lookups go straight to the injected Names.
 */
package com.telmeza.transport;

import java.util.UUID;
import java.util.function.Supplier;

/**
 * {@link VoicePlaceholders.Source} over a running listener (or none). Health,
 * counts and per-player voice state are read live; with no listener every
 * count is zero and every player state is off. Name resolution is injected.
 */
public final class VoiceHostSource implements VoicePlaceholders.Source {

    /** Resolves a player's id by name, or null. */
    @FunctionalInterface
    public interface Names {
        UUID byName(String name);
    }

    private final String version;
    /**
     * Consulted anew on every call and may yield null when no listener exists.
     */
    private final Supplier<AbstractVoiceServer> listener;
    /**
     * Also read per call and may yield null, in which case port, URL and routing fall back to
     * defaults.
     */
    private final Supplier<VoiceServerSettings> settings;
    private final Names names;

    public VoiceHostSource(String version,
                           Supplier<AbstractVoiceServer> listener,
                           Supplier<VoiceServerSettings> settings,
                           Names names) {
        this.version = version;
        this.listener = listener;
        this.settings = settings;
        this.names = names;
    }

    @Override
    public String version() {
        return version;
    }

    /** True only for a started listener that has not failed. */
    @Override
    public boolean listenerRunning() {
        // A listener that has failed counts as not running even after it started, and one whose
        // start is still pending counts as not running too.
        AbstractVoiceServer server = listener.get();
        return server != null
                && server.listenerFailure() == null
                && server.started().isDone();
    }

    @Override
    public int port() {
        VoiceServerSettings current = settings.get();
        // Zero when no settings are available.
        return current == null ? 0 : current.port();
    }

    @Override
    public String publicUrl() {
        VoiceServerSettings current = settings.get();
        // An empty URL when no settings are available.
        return current == null ? "" : current.publicUrl();
    }

    /** The live server's routing, else the configured one. */
    @Override
    public VoiceRoutingSettings routing() {
        AbstractVoiceServer server = listener.get();
        if (server != null) {
            // A live listener's routing wins even when the configured settings differ.
            return server.getRoutingSettings();
        }
        VoiceServerSettings current = settings.get();
        // With neither a listener nor settings, routing falls back to
        // VoiceRoutingSettings.flat(true).
        return current == null ? VoiceRoutingSettings.flat(true) : current.routing();
    }

    @Override
    public boolean connected(UUID id) {
        AbstractVoiceServer server = listener.get();
        return server != null && server.isConnected(id);
    }

    @Override
    public boolean speaking(UUID id) {
        AbstractVoiceServer server = listener.get();
        return server != null && server.isSpeaking(id);
    }

    @Override
    public boolean deafened(UUID id) {
        AbstractVoiceServer server = listener.get();
        return server != null && server.isDeafened(id);
    }

    @Override
    public boolean spatialAudio(UUID id) {
        AbstractVoiceServer server = listener.get();
        return server != null && server.supportsSpatialAudio(id);
    }

    @Override
    public boolean canSpeak(UUID id) {
        AbstractVoiceServer server = listener.get();
        // Unlike the state queries above, the permission checks answer true when no listener
        // exists.
        return server == null || server.canSpeak(id);
    }

    @Override
    public boolean canListen(UUID id) {
        AbstractVoiceServer server = listener.get();
        return server == null || server.canListen(id);
    }

    @Override
    public boolean canSoundboard(UUID id) {
        AbstractVoiceServer server = listener.get();
        return server == null || server.canSoundboard(id);
    }

    @Override
    public int connectedCount() {
        AbstractVoiceServer server = listener.get();
        return server == null ? 0 : server.getConnectedCount();
    }

    @Override
    public int speakingCount() {
        AbstractVoiceServer server = listener.get();
        return server == null ? 0 : server.getSpeakingCount();
    }

    @Override
    public int deafenedCount() {
        AbstractVoiceServer server = listener.get();
        return server == null ? 0 : server.getDeafenedCount();
    }

    @Override
    public int audibleGain(UUID speakerId, UUID listenerId) {
        AbstractVoiceServer server = listener.get();
        return server == null ? 0 : server.audibleGain(speakerId, listenerId);
    }

    @Override
    public double distanceBetween(UUID speakerId, UUID listenerId) {
        AbstractVoiceServer server = listener.get();
        // Answers -1.0 when no listener exists; otherwise it passes through whatever the listener
        // reports.
        return server == null ? -1.0 : server.distanceBetween(speakerId, listenerId);
    }

    @Override
    public UUID playerByName(String name) {
        // Delegates without caching and returns whatever Names yields, possibly null.
        return names.byName(name);
    }
}
