/*
 * Tests the client-mod traffic that is not microphone audio: soundboard frames, deafen and mute
 * status lines, and voice groups. pair() connects PlayerA at x 0 and PlayerB at x 10 in the same
 * world, with the same extra handshake headers on both clients. Each test makes PlayerA or PlayerB
 * act, then waits on the other client's queue, or on the console, for the answer.
 */
package com.telmeza.paper;

import com.telmeza.api.VoiceGroupType;
import com.telmeza.transport.GroupProtocol;
import com.telmeza.transport.MuteProtocol;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

/** What a client mod sends and reads besides microphone audio: soundboard, status lines, groups. */
class ClientProtocolTest {
    /**
     * The two players are 10 blocks apart, so each one is near the other.
     */
    private static Standin.Client[] pair(Standin paper, Map<String, String> headers) throws Exception {
        return new Standin.Client[] {paper.connected("PlayerA", "world", 0, headers),
            paper.connected("PlayerB", "world", 10, headers)};
    }

    @Test
    void soundboardSoundsReachListenersNearby(@TempDir Path dir) throws Exception {
        try (Standin paper = new Standin(dir, "")) {
            var clients = pair(paper, Map.of("X-TelmeZa-Soundboard", "2"));
            // Frame layout: kind byte 1, two longs (5 and 0), then three payload bytes, so 1+8+8+3
            // = 20 bytes. flip() sets the limit to 20 and the position to 0, so the whole frame is
            // sent.
            clients[0].send(ByteBuffer.allocate(20).put((byte) 1).putLong(5).putLong(0).put(new byte[] {9, 9, 9}).flip());
            // PlayerB also sent the soundboard header "2", and the relayed binary frame is awaited
            // for up to 5 s.
            ByteBuffer heard = clients[1].frames.poll(5, TimeUnit.SECONDS);
            assertNotNull(heard);
            // The relayed frame is read in order: kind byte 2, then the sender's UUID as two
            // longs, then one byte that must be above zero when read unsigned.
            assertEquals(2, heard.get(), "the soundboard kind");
            assertEquals(Standin.id("PlayerA"), new UUID(heard.getLong(), heard.getLong()));
            assertTrue((heard.get() & 0xFF) > 0);
        }
    }

    @Test
    void deafenAndMuteShowInStatusLines(@TempDir Path dir) throws Exception {
        try (Standin paper = new Standin(dir, "")) {
            var clients = pair(paper, Map.of());
            // PlayerB deafens with a plain text message, and PlayerA's status line names PlayerB's
            // id.
            clients[1].send("SSVC_DEAFEN_V1:1");
            clients[0].text(text -> text.contains("SSVC_DEAFENED_V1 " + Standin.id("PlayerB")));
            paper.run("ssvc-server mute PlayerA 5m");
            // Mute lines that do not show a muted state are skipped until one does.
            var state = MuteProtocol.parse(clients[0].text(text -> text.startsWith(MuteProtocol.PREFIX)
                    && MuteProtocol.parse(text).muted()));
            assertEquals(MuteProtocol.Kind.PLAYER, state.kind());
            // A 5m mute is 300 s, so the time left must be more than 0 and at most 300.
            assertTrue(state.remainingSeconds() > 0 && state.remainingSeconds() <= 300);
        }
    }

    @Test
    void groupsAreCreatedAndJoinedFromTheClient(@TempDir Path dir) throws Exception {
        try (Standin paper = new Standin(dir, "")) {
            // Groups start disabled, so they are switched on through settings, and the test waits
            // for the reload.
            paper.run("ssvc-server settings set groups on");
            paper.await("Settings reloaded.");
            var clients = pair(paper, Map.of(GroupProtocol.HEADER, GroupProtocol.VERSION));
            clients[0].send(GroupProtocol.encodeCreate("Band", null, VoiceGroupType.OPEN, false));
            clients[0].text(text -> text.equals(GroupProtocol.RESULT_PREFIX + "CREATE OK"));
            // PlayerB needs the group's id to join it, so it waits for a snapshot listing at least
            // one group and takes the first.
            var snapshot = GroupProtocol.parseSnapshot(clients[1].text(text -> text.startsWith(GroupProtocol.SNAPSHOT_PREFIX)
                    && !GroupProtocol.parseSnapshot(text).groups().isEmpty()));
            UUID band = snapshot.groups().get(0).id();
            clients[1].send(GroupProtocol.encodeJoin(band, null));
            clients[1].text(text -> text.equals(GroupProtocol.RESULT_PREFIX + "JOIN OK"));
            paper.run("ssvc-server groups");
            // The console line must name Band and contain 2, one for each member.
            paper.await(line -> line.contains("Band") && line.contains("2"));
        }
    }
}
