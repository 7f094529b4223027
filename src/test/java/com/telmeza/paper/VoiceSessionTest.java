/*
 * Exercises the voice listener through a Standin server: players join with a client handshake,
 * speak over WebSocket frames, and are routed by distance and world. A reused token and a quitting
 * player each get their own close code. The second test holds a local port with a ServerSocket for
 * its whole run. It first reloads a running server onto that port and expects a rollback, then
 * starts a fresh server configured with that port and expects the automatic restarts to give up.
 * The held socket's try block encloses both servers, so the port stays taken throughout.
 */
package com.telmeza.paper;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.net.ServerSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

/** The start and a voice session, through the stand-in server and the plugin. */
class VoiceSessionTest {
    @Test
    void playersConnectHearEachOtherByDistanceAndLeave(@TempDir Path dir) throws Exception {
        try (Standin paper = new Standin(dir, "")) {
            paper.await("Voice WebSocket server listening on 127.0.0.1:" + paper.port);
            assertTrue(Files.exists(dir.resolve("plugins/TelmeZa/messages.yml")));
            // Element 0 of the returned array is the advertised address and element 1 is what the
            // client connects with; the players' last arguments differ by 10, which reappears as
            // -10 in the routed frame.
            String[] a = paper.joinWithClient("PlayerA", "world", 0);
            String[] b = paper.joinWithClient("PlayerB", "world", 10);
            assertEquals("ws://localhost:" + paper.port, a[0]);
            String local = "ws://127.0.0.1:" + paper.port;
            var alice = Standin.Client.connect(local, a[1]);
            var bob = Standin.Client.connect(local, b[1]);
            bob.text(text -> text.startsWith("SSVC_PLAYERS_V1\n") && text.contains(" PlayerA\n") && text.contains(" PlayerB\n"));

            alice.speak(1, 0, new byte[] {1, 2, 3});
            ByteBuffer heard = bob.frames.poll(5, TimeUnit.SECONDS);
            assertNotNull(heard);
            // The frame is read field by field: a zero leading byte, two longs skipped, a gain
            // byte read unsigned so that 255 means full gain, then a float of -10 matching the
            // 10-unit gap between the players.
            assertEquals(0, heard.get());
            heard.getLong();
            heard.getLong();
            assertEquals(255, heard.get() & 0xFF, "full gain short of the fade");
            assertEquals(-10f, heard.getFloat());

            // After PlayerB moves to another world, the next packet must not reach bob within half
            // a second; the 200 ms sleep gives the move time to apply before alice speaks.
            paper.run("move PlayerB nether 0 64 0");
            Thread.sleep(200);
            alice.speak(1, 1, new byte[] {4, 5, 6});
            assertNull(bob.frames.poll(500, TimeUnit.MILLISECONDS));

            // A second connection using PlayerA's already used token is closed with 4001.
            var reused = new Standin.Client(local, a[1]);
            reused.connectBlocking(5, TimeUnit.SECONDS);
            assertEquals(4001, reused.closed.get(5, TimeUnit.SECONDS));

            // Quitting closes PlayerA's open connection with 4003, and the remaining client then
            // gets a player list without PlayerA.
            paper.run("quit PlayerA");
            assertEquals(4003, alice.closed.get(5, TimeUnit.SECONDS));
            bob.text(text -> text.startsWith("SSVC_PLAYERS_V1\n") && !text.contains(" PlayerA\n"));
        }
    }

    @Test
    void aHeldPortIsRetriedThenGivenUpAndAReloadOntoItRollsBack(@TempDir Path dir) throws Exception {
        try (ServerSocket held = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))) {
            try (Standin paper = new Standin(dir.resolve("reload"), "")) {
                paper.connected("PlayerA", "world", 0);
                Path config = dir.resolve("reload/plugins/TelmeZa/config.yml");
                // Putting the held port in the config makes the reload's bind fail; the old
                // listener must still accept a fresh handshake on the original port.
                Files.writeString(config, Files.readString(config).replace("port: " + paper.port, "port: " + held.getLocalPort()));
                paper.run("ssvc-server reload");
                paper.await("Reload failed; the previous listener and settings were restored: java.net.BindException: Address already in use");
                String[] again = paper.handshake("PlayerA");
                // Recording the output size first limits the wait to lines after this point, so an
                // earlier connect message cannot satisfy it.
                int before = paper.output.size();
                Standin.Client.connect("ws://127.0.0.1:" + paper.port, again[1]);
                paper.await(before, line -> line.contains("Voice client connected: " + Standin.id("PlayerA")));
            }

            Files.createDirectories(dir.resolve("plugins/TelmeZa"));
            // A minimal config in a new directory makes the server start directly on the held
            // port.
            Files.writeString(dir.resolve("plugins/TelmeZa/config.yml"), "port: " + held.getLocalPort() + "\nbind-address: 127.0.0.1\n");
            try (Standin paper = new Standin(dir, "")) {
                paper.await(ListenerRestartsText.RESTARTING);
                String report = paper.await(line -> line.contains("the stack trace below"));
                String trace = paper.await(line -> line.startsWith("java.util.concurrent.ExecutionException: java.net.BindException"));
                // The stack trace must be the line directly after the report that points to it.
                assertEquals(paper.output.indexOf(report) + 1, paper.output.indexOf(trace));
                paper.await(line -> line.contains("switched off until the server restarts"));
                // Exactly three restart notices appear before the listener is switched off, and a
                // player can still join afterwards.
                assertEquals(3, paper.output.stream().filter(line -> line.contains(ListenerRestartsText.RESTARTING)).count());
                paper.run("join PlayerA");
                paper.await("PlayerA joined the game");
            }
        }
    }

    private static final class ListenerRestartsText {
        static final String RESTARTING = "Restarting the voice listener automatically";
    }
}
