/*
 * The first test covers messages.yml. A broken file at start falls back to the default texts and
 * leaves voice working. A valid file then changes a notice's text and sends it to chat, and the
 * formatting codes are not in the printed line. A file with an unknown key is refused on reload.
 * The second test switches require-client on with a 1 s grace: a player without the client is
 * kicked, and a player with the client or an operator is not.
 */
package com.telmeza.paper;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

/** The owner's messages.yml applied to notices, and require-client kicking players without the mod. */
class OwnerMessagesTest {
    @Test
    void noticesGoWhereMessagesYmlPlacesThem(@TempDir Path dir) throws Exception {
        Files.createDirectories(dir.resolve("plugins/TelmeZa"));
        // The broken file is written before the server starts, so it is read at startup.
        Files.writeString(dir.resolve("plugins/TelmeZa/messages.yml"), "messages: [unclosed\n");
        try (Standin paper = new Standin(dir, "")) {
            // A broken messages.yml at start leaves the default texts, and voice on.
            paper.await("The default messages are used: messages.yml is not valid YAML");
            String[] a = paper.joinWithClient("PlayerA", "world", 0);
            // Without telmeza.speak, any audio frame PlayerA sends sets off the denial notice.
            paper.run("perm PlayerA telmeza.speak false");
            var alice = Standin.Client.connect("ws://127.0.0.1:" + paper.port, a[1]);
            paper.await("Voice client connected");
            Thread.sleep(100);
            // A one-byte payload on stream 1 is enough to set off the notice.
            alice.speak(1, 0, new byte[] {1});
            paper.await("[PlayerA] action bar: You don't have permission to speak in voice chat.");

            Files.writeString(dir.resolve("plugins/TelmeZa/messages.yml"),
                    "messages:\n  notice.speak-denied: '&cHush, <red>not you'\nplacements:\n  notice.speak-denied: chat\n");
            paper.run("ssvc-server reload");
            paper.run("quit PlayerA");
            // Joining again gives a new token for the second connection, and the speak permission
            // is taken away again after the join.
            String[] again = paper.joinWithClient("PlayerA", "world", 0);
            paper.run("perm PlayerA telmeza.speak false");
            alice = Standin.Client.connect("ws://127.0.0.1:" + paper.port, again[1]);
            Thread.sleep(200);
            alice.speak(2, 0, new byte[] {1});
            paper.await("[PlayerA] chat: Hush, not you");

            Files.writeString(dir.resolve("plugins/TelmeZa/messages.yml"), "messages:\n  nonsense.key: hi\n");
            paper.run("ssvc-server reload");
            // An unknown key makes the whole file be refused, and the message gives the key's full
            // path.
            paper.await("The messages file was not applied: messages.nonsense.key is not a TelmeZa message");
        }
    }

    @Test
    void requireClientKicksThoseWithoutTheMod(@TempDir Path dir) throws Exception {
        try (Standin paper = new Standin(dir, "")) {
            Path config = dir.resolve("plugins/TelmeZa/config.yml");
            // The grace period is cut to 1 s so the kick happens within the test's waits.
            Files.writeString(config, Files.readString(config).replace("require-client:\n  enabled: false\n  grace-seconds: 10",
                    "require-client:\n  enabled: true\n  grace-seconds: 1"));
            paper.run("ssvc-server reload");
            // PlayerA has no client, PlayerB has one, and Admin is made an operator before joining
            // without a client.
            paper.run("join PlayerA");
            paper.joinWithClient("PlayerB", "world", 0);
            paper.run("op Admin");
            paper.run("join Admin");
            paper.await("[PlayerA] kicked: This server requires the TelmeZa voice chat mod.");
            // After 1.5 s, longer than the 1 s grace, a kick of PlayerB or Admin would already
            // have been printed.
            Thread.sleep(1500);
            assertTrue(paper.output.stream().noneMatch(line -> line.startsWith("[PlayerB] kicked") || line.startsWith("[Admin] kicked")));
        }
    }
}
