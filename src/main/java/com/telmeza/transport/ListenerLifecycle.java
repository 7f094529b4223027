/*
 * Starts and stops AbstractVoiceServer listeners in a fixed order, and swaps one listener for
 * another with a fallback. replace stops the old listener and then starts the replacement through
 * start. If that fails, it starts the rollback and returns it together with the rejected
 * exception. start waits up to 5 s for the listener's started future and stops the listener on any
 * failure, so a half-started one is not left running.
 */
package com.telmeza.transport;

import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

/**
 * Starts, stops and replaces shared listeners. The old listener is stopped before its replacement
 * starts; if the replacement fails, the rollback listener is started instead.
 */
public final class ListenerLifecycle {
    /**
     * rejected is null when the replacement started; otherwise it holds the replacement's failure
     * and server is the rollback listener.
     */
    public record Replacement<S extends AbstractVoiceServer>(S server, Exception rejected) {}

    public static <S extends AbstractVoiceServer> Replacement<S> replace(S old, Supplier<S> replacement,
                                                                        Supplier<S> rollback) throws Exception {
        stop(old);
        try {
            return new Replacement<>(start(replacement), null);
        } catch (Exception failure) {
            // An interrupt skips the rollback entirely and restores the thread's interrupt flag
            // before rethrowing.
            if (failure instanceof InterruptedException) {
                Thread.currentThread().interrupt();
                throw failure;
            }
            try {
                return new Replacement<>(start(rollback), failure);
            } catch (Exception rollbackFailure) {
                // When both fail, the replacement's failure is thrown and the rollback's failure
                // is attached as suppressed.
                failure.addSuppressed(rollbackFailure);
                throw failure;
            }
        }
    }

    public static <S extends AbstractVoiceServer> S start(Supplier<S> factory) throws Exception {
        S listener = factory.get();
        try {
            synchronized (listener.lifecycleLock()) {
                // The check and start run under the listener's lifecycle lock, so code
                // synchronizing on that lock cannot slip between them; a future already completed
                // exceptionally means the listener was stopped first.
                if (listener.started().isCompletedExceptionally()) {
                    throw new IllegalStateException("Listener was stopped before startup");
                }
                listener.start();
            }
            // A timeout throws TimeoutException, which the catch below handles by stopping the
            // listener.
            listener.started().get(5, TimeUnit.SECONDS);
            return listener;
        } catch (Exception failure) {
            try {
                stop(listener);
            } catch (Exception stopFailure) {
                failure.addSuppressed(stopFailure);
            }
            throw failure;
        }
    }

    public static void stop(AbstractVoiceServer server) throws InterruptedException {
        // The audio sender is stopped first, then the server, and then this waits for the selector
        // thread to exit.
        server.stopAudioSender(false);
        server.stop(1000);
        server.awaitSelectorExit(2000);
    }

    private ListenerLifecycle() {}
}
