/*
 * Captures one player's voice diagnostics as an immutable record. healthy gives a yes/no verdict,
 * summary picks the first failing reason in a fixed priority order, and lines renders the whole
 * report as translated Lines. offline builds the case for a player with no session.
 */
package com.telmeza.transport;

import com.telmeza.text.Line;
import com.telmeza.text.Messages;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * What a voice test reveals about one player's voice: the session (or its
 * absence), the link quality, and every reason audio would not pass.
 *
 * @param roundTripMillis negative when the client is not answering
 * @param remoteAddress  what the listener sees; empty when there is no
 *     connection
 * @param serverMute     the server mute in effect, or {@code null} for none
 * @param rangeHere      the range at the player's position, or {@code null}
 *     when not reported
 * @param audibleTo      others able to hear this player right now
 * @param audibleFrom    others able to make themselves heard
 */
public record VoiceConnectionReport(
        UUID player,
        String playerName,
        boolean connected,
        long roundTripMillis,
        String remoteAddress,
        int protocolVersion,
        boolean spatialAudio,
        boolean statusExtension,
        boolean soundboard,
        boolean deafened,
        boolean speaking,
        boolean canSpeak,
        boolean canListen,
        boolean canSoundboard,
        String serverMute,
        String rangeHere,
        int audibleTo,
        int audibleFrom,
        int queuedFrames,
        long deliveredFrames,
        long lostFrames) {

    /** The report for a player with no session at all. */
    public static VoiceConnectionReport offline(UUID player, String playerName) {
        // Uses -1 round trip and an empty address, the same markers a live report uses for no
        // answer and no connection; counts are zero and mute and range are null.
        return new VoiceConnectionReport(player, playerName, false, -1,
                "", 0, false, false, false, false, false,
                false, false, false, null, null, 0, 0, 0, 0, 0);
    }

    /** Whether nothing is in the way. */
    public boolean healthy() {
        // Deafness does not count against health, so a healthy report can still carry the deafened
        // summary.
        return connected && roundTripMillis >= 0
                && canSpeak && canListen && serverMute == null;
    }

    /** The one-line verdict, most specific reason first. */
    public Line summary() {
        // Earlier checks win: a disconnected player who is also muted is reported only as having
        // no connection.
        if (!connected) return Line.of(Messages.TEST_NO_CONNECTION);
        if (roundTripMillis < 0) return Line.of(Messages.TEST_NOT_ANSWERING);
        if (serverMute != null) {
            return Line.of(Messages.TEST_SERVER_MUTED).with("mute", serverMute);
        }
        // Losing both permissions gets one combined reason before the single-permission ones are
        // considered.
        if (!canSpeak && !canListen) return Line.of(Messages.TEST_BLOCKED);
        if (!canSpeak) return Line.of(Messages.TEST_NO_SPEAK);
        if (!canListen) return Line.of(Messages.TEST_NO_LISTEN);
        if (deafened) return Line.of(Messages.TEST_DEAFENED);
        return Line.of(Messages.TEST_OK);
    }

    /** The whole report, one translated line per fact. */
    public List<Line> lines() {
        List<Line> out = new ArrayList<>();
        out.add(Line.of(Messages.TEST_HEADER).with("player", playerName));
        // The verdict is nested as a Line value, so it is translated along with the header.
        out.add(Line.of(Messages.TEST_RESULT).with("value", summary()));

        if (!connected) {
            out.add(Line.of(Messages.TEST_NO_SESSION));
            // Nothing below exists without a session.
            return out;
        }

        // A negative round trip is shown as no response rather than as a negative number of
        // milliseconds.
        out.add(Line.of(Messages.TEST_ROUND_TRIP)
                .with("value", roundTripMillis < 0
                        ? Line.of(Messages.TEST_NO_RESPONSE)
                        : Line.of(Messages.TEST_MILLIS).with("value", roundTripMillis)));
        out.add(Line.of(Messages.TEST_REMOTE).with("value", remoteAddress));
        out.add(Line.of(Messages.TEST_PROTOCOL)
                .with("version", protocolVersion)
                .with("detail", Line.of(protocolVersion >= 2
                        ? Messages.TEST_PROTOCOL_SEQUENCED : Messages.TEST_PROTOCOL_LEGACY)));
        out.add(Line.of(Messages.TEST_EXTENSIONS)
                .with("spatial", Line.bool(spatialAudio))
                .with("status_ext", Line.bool(statusExtension))
                .with("soundboard", Line.bool(soundboard)));
        out.add(Line.of(Messages.TEST_SELF)
                .with("deafened", Line.bool(deafened))
                .with("speaking", Line.bool(speaking)));
        out.add(Line.of(Messages.TEST_PERMISSIONS)
                .with("speak", Line.bool(canSpeak))
                .with("listen", Line.bool(canListen))
                .with("soundboard", Line.bool(canSoundboard)));
        out.add(Line.of(Messages.TEST_SERVER_MUTE)
                .with("value", serverMute == null ? Line.of(Messages.NONE) : serverMute));
        // The range line is left out entirely when it was not reported.
        if (rangeHere != null) {
            out.add(Line.of(Messages.TEST_RANGE_HERE).with("value", rangeHere));
        }
        out.add(Line.of(Messages.TEST_AUDIBLE)
                .with("to", audibleTo).with("from", audibleFrom));
        out.add(Line.of(Messages.TEST_QUEUED).with("value", queuedFrames));

        // Loss is rounded to one decimal: 1 lost of 3 total gives 333.33, rounded to 333, then
        // 33.3; 3 lost of 1000 gives 0.3.
        long total = deliveredFrames + lostFrames;
        out.add(Line.of(Messages.TEST_DELIVERY).with("value", Line.of(Messages.DELIVERY)
                .with("sent", deliveredFrames).with("lost", lostFrames)
                .with("percent", total == 0 ? "0"
                        : String.valueOf(Math.round(lostFrames * 1000.0 / total) / 10.0))));
        return out;
    }
}
