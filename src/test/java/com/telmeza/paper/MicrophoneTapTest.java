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

/** Another plugin's microphone taps, fed by the voice listener. */
class MicrophoneTapTest {
    static final class Recorder implements MicrophoneTap {
        final BlockingQueue<MicrophoneAudio> audio = new LinkedBlockingQueue<>();

        @Override
        public void onAudio(MicrophoneAudio frame) {
            audio.add(frame);
        }

        @Override
        public void onSpeakerGone(UUID speaker) {
        }
    }

    @Test
    void bridgedSpeakersReachSubscribersAsOpusAndPcm(@TempDir Path dir) throws Exception {
        try (Standin paper = new Standin(dir, "")) {
            var taps = ((TelmeZaPlugin) Bukkit.getPluginManager().getPlugin("TelmeZa")).microphoneTaps();
            var off = assertThrows(IllegalStateException.class, () -> taps.subscribe("Other", MicrophoneTap.Format.PCM, new Recorder()));
            assertTrue(off.getMessage().startsWith("Microphone taps are disabled."));
            Path config = dir.resolve("plugins/TelmeZa/config.yml");
            Files.writeString(config, Files.readString(config).replace("microphone-tap:\n  enabled: false", "microphone-tap:\n  enabled: true"));
            paper.run("ssvc-server reload");

            Recorder pcm = new Recorder();
            Recorder opus = new Recorder();
            var pcmHandle = taps.subscribe("Other", MicrophoneTap.Format.PCM, pcm);
            taps.subscribe("Other", MicrophoneTap.Format.OPUS, opus);
            String[] a = paper.joinWithClient("PlayerA", "world", 0);
            String[] b = paper.joinWithClient("PlayerB", "world", 5);
            paper.run("perm PlayerA telmeza.bridge true");
            var alice = Standin.Client.connect("ws://127.0.0.1:" + paper.port, a[1]);
            var bob = Standin.Client.connect("ws://127.0.0.1:" + paper.port, b[1]);
            paper.await(line -> line.contains("Voice client connected") && paper.output.stream().filter(l -> l.contains("Voice client connected")).count() == 2);

            short[] tone = new short[960];
            for (int i = 0; i < tone.length; i++) tone[i] = (short) (8000 * Math.sin(i * 2 * Math.PI * 440 / 48000));
            OpusEncoder encoder = new OpusEncoder(48000, 1, OpusApplication.OPUS_APPLICATION_VOIP);
            byte[] packet = new byte[1275];
            byte[] encoded = Arrays.copyOf(packet, encoder.encode(tone, 0, 960, packet, 0, packet.length));
            bob.speak(1, 0, encoded);
            alice.speak(7, 0, encoded);

            MicrophoneAudio decoded = pcm.audio.poll(5, TimeUnit.SECONDS);
            assertNotNull(decoded);
            assertEquals(Standin.id("PlayerA"), decoded.speaker());
            assertTrue(decoded.startOfStream());
            assertEquals(960, decoded.pcm().length);
            assertTrue(maxAbs(decoded.pcm()) > 1000, "decoded sound");
            MicrophoneAudio raw = opus.audio.poll(5, TimeUnit.SECONDS);
            assertArrayEquals(encoded, raw.opus());
            assertNull(raw.pcm());
            assertNull(pcm.audio.poll(300, TimeUnit.MILLISECONDS), "PlayerB lacks telmeza.bridge");

            Files.writeString(config, Files.readString(config).replace("microphone-tap:\n  enabled: true", "microphone-tap:\n  enabled: false"));
            paper.run("ssvc-server reload");
            assertTrue(pcmHandle.isClosed());
        }
    }

    private static int maxAbs(short[] samples) {
        int max = 0;
        for (short sample : samples) max = Math.max(max, Math.abs(sample));
        return max;
    }
}
