/*
 * Tests the microphone taps that other plugins use. Recorder queues every frame it is given. The
 * test builds the example tap plugin, starts once with taps disabled to see its warning, then
 * switches taps on and starts again. It subscribes an OPUS Recorder, connects two clients, and
 * gives telmeza.bridge to PlayerA only. Both players send the same encoded tone, and only
 * PlayerA's audio must reach the example plugin, as decoded sound, and the Recorder, as raw Opus.
 * A reload with taps switched off must close the subscription.
 */
package com.telmeza.paper;

import com.telmeza.api.MicrophoneAudio;
import com.telmeza.api.MicrophoneTap;
import io.github.jaredmdobson.concentus.OpusApplication;
import io.github.jaredmdobson.concentus.OpusEncoder;
import org.bukkit.Bukkit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

/** Other plugins' microphone taps, fed by the voice listener: the example plugin and a subscriber. */
class MicrophoneTapTest {
    /**
     * The blocking queue lets the test thread poll with a timeout while frames come in from
     * whatever thread delivers them.
     */
    static final class Recorder implements MicrophoneTap {
        final BlockingQueue<MicrophoneAudio> audio = new LinkedBlockingQueue<>();

        @Override
        public void onAudio(MicrophoneAudio frame) {
            audio.add(frame);
        }

        /**
         * Speakers leaving do not matter to these checks.
         */
        @Override
        public void onSpeakerGone(UUID speaker) {
        }
    }

    @Test
    void anotherPluginGetsBridgedSpeakersAsPcmAndSubscribersOpus(@TempDir Path dir) throws Exception {
        // The plugin.yml declares depend: [TelmeZa], so the example plugin loads after TelmeZa.
        Standin.buildExample("MicrophoneTapExample", Files.createDirectories(dir.resolve("classes")),
                dir.resolve("plugins/microphone-tap-example.jar"), "plugin.yml",
                "name: MicrophoneTapExample\nversion: 1.0\nmain: example.MicrophoneTapExample\ndepend: [TelmeZa]\n");
        // This first start writes config.yml into the folder, which is why the edit below can only
        // come after it.
        try (Standin paper = new Standin(dir, "")) {
            paper.await("[WARNING] [MicrophoneTapExample] Microphone taps are disabled.");
        }
        Path config = dir.resolve("plugins/TelmeZa/config.yml");
        Files.writeString(config, Files.readString(config).replace("microphone-tap:\n  enabled: false", "microphone-tap:\n  enabled: true"));
        try (Standin paper = new Standin(dir, "")) {
            var taps = ((TelmeZaPlugin) Bukkit.getPluginManager().getPlugin("TelmeZa")).microphoneTaps();
            Recorder opus = new Recorder();
            // The handle is kept so the test can check at the end that the reload closed it.
            var opusHandle = taps.subscribe("Other", MicrophoneTap.Format.OPUS, opus);
            String[] a = paper.joinWithClient("PlayerA", "world", 0);
            String[] b = paper.joinWithClient("PlayerB", "world", 5);
            // Only PlayerA gets the bridge permission, so PlayerB's audio must never reach a tap.
            paper.run("perm PlayerA telmeza.bridge true");
            // The listener keeps the first start's port, which the URL names.
            String url = a[0].replace("localhost", "127.0.0.1");
            var alice = Standin.Client.connect(url, a[1]);
            var bob = Standin.Client.connect(url, b[1]);
            // A single matching line is not enough, so the predicate also counts every connection
            // line and waits until there are two.
            paper.await(line -> line.contains("Voice client connected") && paper.output.stream().filter(l -> l.contains("Voice client connected")).count() == 2);

            // 960 samples at 48 kHz is 20 ms of a 440 Hz sine with amplitude 8000.
            short[] tone = new short[960];
            for (int i = 0; i < tone.length; i++) tone[i] = (short) (8000 * Math.sin(i * 2 * Math.PI * 440 / 48000));
            OpusEncoder encoder = new OpusEncoder(48000, 1, OpusApplication.OPUS_APPLICATION_VOIP);
            byte[] packet = new byte[1275];
            // 1275 bytes is the largest Opus packet. encode returns the length it used, and copyOf
            // trims the buffer to that length.
            byte[] encoded = Arrays.copyOf(packet, encoder.encode(tone, 0, 960, packet, 0, packet.length));
            // PlayerB sends first, on stream 1; PlayerA then sends stream 7, sequence 0.
            bob.speak(1, 0, encoded);
            alice.speak(7, 0, encoded);

            String decoded = paper.await("[MicrophoneTapExample] " + Standin.id("PlayerA") + " stream 7 #0 (start): ");
            assertTrue(decoded.contains(": " + encoded.length + " bytes of Opus, 960 samples, peak "), decoded);
            // A peak above 1000, with a tone that peaks near 8000, shows the example decoded real
            // sound and not silence.
            assertTrue(Integer.parseInt(decoded.substring(decoded.lastIndexOf(' ') + 1)) > 1000, "decoded sound");
            MicrophoneAudio raw = opus.audio.poll(5, TimeUnit.SECONDS);
            assertEquals(Standin.id("PlayerA"), raw.speaker());
            assertArrayEquals(encoded, raw.opus());
            assertNull(raw.pcm());
            // No second frame turns up within 300 ms, so PlayerB's audio was held back.
            assertNull(opus.audio.poll(300, TimeUnit.MILLISECONDS), "PlayerB lacks telmeza.bridge");
            assertTrue(paper.output.stream().noneMatch(line -> line.contains(Standin.id("PlayerB") + " stream")));

            // Switching taps off on reload must close the existing subscription.
            Files.writeString(config, Files.readString(config).replace("microphone-tap:\n  enabled: true", "microphone-tap:\n  enabled: false"));
            paper.run("ssvc-server reload");
            assertTrue(opusHandle.isClosed());
        }
    }
}
