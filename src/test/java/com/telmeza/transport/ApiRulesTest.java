/*
 * Checks rules that take API types as input, with each test building its own objects around the
 * fixed UUIDs A and B. It covers group audibility per VoiceGroupType with A as the only grouped
 * player, mute timing and persistence, and client presence judged against a join time and a grace
 * period. For mutes, persistTo is called before any mute is added, and fresh VoiceMutes instances
 * pointed at the same file read the mutes back.
 */
package com.telmeza.transport;

import com.telmeza.api.VoiceClientState;
import com.telmeza.api.VoiceGroupType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.*;

/** The rules that read the API types: group audibility by type, mute expiry and file, client presence. */
class ApiRulesTest {
    private static final UUID A = UUID.randomUUID();
    private static final UUID B = UUID.randomUUID();

    /**
     * Turns groups on through config and has A create a group named band of the given type; the
     * assertion requires a non-null id.
     */
    private static VoiceGroups groupsWith(VoiceGroupType type) {
        VoiceGroups groups = new VoiceGroups();
        groups.setSettings(VoiceGroupSettings.read(ConfigView.of(Map.of("groups", Map.of("enabled", true)))));
        assertNotNull(groups.createAndGetId(A, "band", null, type, false));
        return groups;
    }

    @Test
    void groupTypeDecidesWhoHearsOutsiders() {
        // A is grouped, B is not: speaker first, listener second.
        assertEquals(VoiceGroups.Audibility.PROXIMITY, groupsWith(VoiceGroupType.OPEN).audibility(A, B));
        assertEquals(VoiceGroups.Audibility.PROXIMITY, groupsWith(VoiceGroupType.OPEN).audibility(B, A));
        // A NORMAL group stops outsiders from hearing its member but lets the member hear them by
        // proximity; ISOLATED silences both directions and OPEN neither.
        assertEquals(VoiceGroups.Audibility.SILENT, groupsWith(VoiceGroupType.NORMAL).audibility(A, B));
        assertEquals(VoiceGroups.Audibility.PROXIMITY, groupsWith(VoiceGroupType.NORMAL).audibility(B, A));
        assertEquals(VoiceGroups.Audibility.SILENT, groupsWith(VoiceGroupType.ISOLATED).audibility(A, B));
        assertEquals(VoiceGroups.Audibility.SILENT, groupsWith(VoiceGroupType.ISOLATED).audibility(B, A));
        // parse ignores surrounding spaces and letter case, and an unknown name gives null.
        assertEquals(VoiceGroupType.OPEN, VoiceGroupType.parse(" Open "));
        assertNull(VoiceGroupType.parse("closed"));
    }

    @Test
    void mutesExpireAndSurviveInTheirFile(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("mutes.txt");
        VoiceMutes mutes = new VoiceMutes();
        mutes.persistTo(file, message -> fail(message));
        // A duration of 0 makes a permanent mute, whose remaining time is negative; B's 60 000 ms
        // mute counts as expired one millisecond past its minute.
        assertEquals(VoiceMutes.Result.OK, mutes.mute(A, "Alice", 0, "spam", "op", false));
        assertEquals(VoiceMutes.Result.OK, mutes.mute(B, "Bob", 60_000, null, "op", false));
        assertTrue(mutes.mute(A).permanent());
        assertTrue(mutes.mute(A).remainingMillis(System.currentTimeMillis()) < 0);
        assertTrue(mutes.mute(B).remainingMillis(System.currentTimeMillis()) > 0);
        assertTrue(mutes.mute(B).expiredAt(System.currentTimeMillis() + 60_001));

        VoiceMutes restarted = new VoiceMutes();
        restarted.persistTo(file, message -> fail(message));
        assertEquals("spam", restarted.mute(A).reason());
        assertTrue(restarted.isMuted(B));

        // A line whose end has passed is not loaded.
        Files.writeString(file, "SSVC_MUTES_V1\nM\t" + B + "\tBob\t1\t2\t\n");
        VoiceMutes later = new VoiceMutes();
        later.persistTo(file, message -> fail(message));
        assertFalse(later.isMuted(B));
    }

    @Test
    void clientPresenceMovesFromUnknownToAbsentOrPresent() {
        VoiceClientPresence presence = new VoiceClientPresence();
        // Both players join at 1 000 ms with a 10 000 ms grace. At 5 000 A is still UNKNOWN; at 11
        // 000 A is ABSENT, while the detected B is PRESENT. A player who never joined stays
        // UNKNOWN.
        presence.joined(A, 1_000);
        presence.joined(B, 1_000);
        presence.detected(B);
        assertEquals(VoiceClientState.UNKNOWN, presence.state(A, 5_000, 10_000));
        assertEquals(VoiceClientState.ABSENT, presence.state(A, 11_000, 10_000));
        assertEquals(VoiceClientState.PRESENT, presence.state(B, 11_000, 10_000));
        assertEquals(VoiceClientState.UNKNOWN, presence.state(UUID.randomUUID(), 11_000, 10_000));
        // With the requirement enabled and 10 grace seconds, only A is refusable at 11 000 ms; the
        // predicate answers false for every player.
        assertEquals(List.of(A), presence.refusable(11_000,
                VoiceClientRequirement.read(ConfigView.of(Map.of("require-client",
                        Map.of("enabled", true, "grace-seconds", 10)))), player -> false));
    }
}
