/*
 * Runs /ssvc-server subcommands from the Standin console and as players: help paging, status, tab
 * completion, and refusal without permission; settings changes, good and bad reloads, and moving
 * the listener; the ping test; mutes, which need their permission node and last across a restart;
 * and groups with broadcast. Every test uses its own temporary folder and reads its results from
 * the printed console lines.
 */
package com.telmeza.paper;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

/** /ssvc-server, one family of subcommands a test, typed at the stand-in console and by players. */
class CommandTest {
    @Test
    void helpStatusCompletionAndTheCommandNode(@TempDir Path dir) throws Exception {
        try (Standin paper = new Standin(dir, "")) {
            paper.run("ssvc-server");
            // The bare command shows page 1 of 3, and asking for page 9 is answered with the last
            // page, 3.
            paper.await("TelmeZa commands (1/3)");
            paper.run("ssvc-server help 9");
            paper.await("TelmeZa commands (3/3)");
            paper.run("ssvc-server status");
            paper.await("Local listener: /127.0.0.1:" + paper.port);
            // "tab console" asks for completions; the prefix "mu" matches three subcommands.
            paper.run("tab console ssvc-server mu");
            paper.await("completions: [mute, mutes, mute-all]");
            paper.run("join PlayerA");
            // After PlayerA joins, the player argument of test completes to the online name.
            paper.run("tab console ssvc-server test P");
            paper.await("completions: [PlayerA]");
            // Run as a player who is not an operator, status is refused with the server's plain
            // permission message.
            paper.run("as PlayerA ssvc-server status");
            paper.await("[PlayerA] chat: You do not have permission to use this command.");
        }
    }

    @Test
    void settingsAreWrittenAndReloadAppliesOrMovesTheListener(@TempDir Path dir) throws Exception {
        try (Standin paper = new Standin(dir, "")) {
            Path config = dir.resolve("plugins/TelmeZa/config.yml");
            paper.run("ssvc-server settings");
            paper.await("Settings (config.yml)");
            // A value that is not a number is refused with a message that quotes it.
            paper.run("ssvc-server settings set range abc");
            paper.await("Not saved: range is a number of blocks, not 'abc'");
            // This value is refused as well, and the assert shows the config file was not
            // rewritten with it.
            paper.run("ssvc-server settings set fade 60");
            paper.await("Not saved; the file and the running settings are unchanged");
            assertFalse(Files.readString(config).contains("fade-start-distance: 60"));
            // An accepted set writes hearing-range to config.yml and reloads. The running
            // listener's routing settings then carry 30.0 instead of 48.0.
            paper.run("ssvc-server settings set range 30");
            paper.await("Set range to 30.0. (was 48.0)");
            paper.await("Settings reloaded.");
            assertTrue(Files.readString(config).contains("hearing-range: 30.0"));
            assertEquals(30.0, ((TelmeZaPlugin) paper.server.plugin()).listener.getRoutingSettings().hearingRange());

            // A YAML list where the port's integer belongs makes the reload fail, and the old
            // settings keep running.
            Files.writeString(config, Files.readString(config).replace("port: " + paper.port, "port: [1]"));
            paper.run("ssvc-server reload");
            paper.await("Reload rejected; the running settings are unchanged: port must be an integer");

            int moved = Standin.freePort();
            Files.writeString(config, Files.readString(config).replace("port: [1]", "port: " + moved));
            paper.run("ssvc-server reload");
            paper.await("Voice listener reloaded. Public URL: ws://localhost:" + moved);
            // new Socket throws when nothing is listening, so this connect shows the listener
            // really moved to the new port.
            new Socket("127.0.0.1", moved).close();
        }
    }

    @Test
    void testPingsAConnectedClient(@TempDir Path dir) throws Exception {
        try (Standin paper = new Standin(dir, "")) {
            // Without a player, and with a name that is not online, the command answers with usage
            // or an error instead of a ping.
            paper.run("ssvc-server test");
            paper.await("Usage: /ssvc-server test <player>");
            paper.run("ssvc-server test Nobody");
            paper.await("No online player named 'Nobody'.");
            paper.connected("PlayerA", "world", 0);
            paper.run("ssvc-server test PlayerA");
            paper.await("Pinging PlayerA's voice connection...");
            paper.await("Result: connected and responding");
        }
    }

    @Test
    void mutesNeedTheirNodeAndSurviveARestart(@TempDir Path dir) throws Exception {
        try (Standin paper = new Standin(dir, "")) {
            paper.run("ssvc-server mute");
            paper.await("Usage: /ssvc-server <mute");
            paper.run("join PlayerA");
            // PlayerA is an operator, but telmeza.mutes is set false explicitly, and the refusal
            // names that node.
            paper.run("op PlayerA");
            paper.run("perm PlayerA telmeza.mutes false");
            paper.run("as PlayerA ssvc-server mute PlayerA");
            paper.await("[PlayerA] chat: [TelmeZa] You do not have permission to manage TelmeZa voice mutes (telmeza.mutes).");
            // The mute is given from the console, with a reason after the duration.
            paper.run("ssvc-server mute PlayerA 10m spamming");
            paper.await("Muted PlayerA in voice chat for 10m");
        }
        // The second Standin uses the same folder, so the existing config.yml is kept and the mute
        // must have been stored to survive the restart. Less than ten full minutes are left,
        // printed as 9m.
        try (Standin restarted = new Standin(dir, "")) {
            restarted.run("ssvc-server mutes");
            restarted.await("PlayerA - 9m left");
        }
    }

    @Test
    void groupsAndBroadcastAnswerThroughTheListener(@TempDir Path dir) throws Exception {
        try (Standin paper = new Standin(dir, "")) {
            paper.run("ssvc-server groups");
            paper.await("Voice groups are disabled.");
            Path config = dir.resolve("plugins/TelmeZa/config.yml");
            // Unlike the settings path, this switches groups on by editing config.yml directly,
            // followed by a reload.
            Files.writeString(config, Files.readString(config).replace("groups:\n  enabled: false", "groups:\n  enabled: true"));
            paper.run("ssvc-server reload");
            paper.run("ssvc-server groups create Band open");
            paper.await("Created voice group 'Band'");
            paper.connected("PlayerA", "world", 0);
            // Broadcast is switched on for a connected player, and the bare command lists who is
            // broadcasting.
            paper.run("ssvc-server broadcast PlayerA on");
            paper.await("PlayerA is broadcasting");
            paper.run("ssvc-server broadcast");
            paper.await("Broadcasting: PlayerA");
        }
    }
}
