/*
 * Sends hand-built Minecraft handshake and login-start packets to a game port that Standin binds,
 * then checks that voice and Minecraft share that port. The plugin logs the player's join and the
 * host used, the handshake answer points at the game port, and a WebSocket voice client connects
 * through the same port via the bridge. Raw half-sent HTTP requests then fill the per-address
 * connection limit, and the one over the limit must be closed.
 */
package com.telmeza.paper;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** Game-port sharing: voice and Minecraft on one port, through the bridge on the stand-in game port. */
class GamePortTest {
    /**
     * Minecraft framing: a VarInt byte length, then the body.
     */
    private static byte[] packet(byte[] body) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        varInt(out, body.length);
        out.write(body);
        return out.toByteArray();
    }

    /**
     * VarInt: 7 bits per byte, lowest group first, with the high bit set while more bytes follow.
     * For example 769 = 6*128 + 1 is written as 0x81, 0x06. The unsigned shift ends a negative
     * value after five bytes.
     */
    private static void varInt(ByteArrayOutputStream out, int value) {
        while ((value & ~0x7F) != 0) {
            out.write((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        out.write(value);
    }

    /**
     * Protocol string: a VarInt count of UTF-8 bytes, then the bytes.
     */
    private static byte[] string(String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        varInt(out, bytes.length);
        out.writeBytes(bytes);
        return out.toByteArray();
    }

    /** A Minecraft client's handshake (to host:port, login) and login start. */
    private static Socket minecraft(int port, String host, String name) throws Exception {
        ByteArrayOutputStream handshake = new ByteArrayOutputStream();
        // Handshake fields: packet id 0, protocol number 769, the host string, the port as a
        // big-endian unsigned short, then next state 2 (login).
        varInt(handshake, 0);
        varInt(handshake, 769);
        handshake.writeBytes(string(host));
        new DataOutputStream(handshake).writeShort(port);
        varInt(handshake, 2);
        ByteArrayOutputStream login = new ByteArrayOutputStream();
        // Login start: packet id 0, then the player name.
        varInt(login, 0);
        login.writeBytes(string(name));
        // Both packets are written at once, without waiting for any reply from the server.
        Socket socket = new Socket("127.0.0.1", port);
        socket.getOutputStream().write(packet(handshake.toByteArray()));
        socket.getOutputStream().write(packet(login.toByteArray()));
        return socket;
    }

    @Test
    void voiceAndMinecraftShareTheGamePort(@TempDir Path dir) throws Exception {
        // The free port becomes the game port, which Standin binds before the server starts.
        int game = Standin.freePort();
        try (Standin paper = new Standin(dir, "", game)) {
            paper.await("Voice connections are also taken on the game port");
            try (Socket player = minecraft(game, "localhost", "PlayerA")) {
                paper.await("PlayerA joined the game via localhost:" + game);
                String[] answer = paper.handshake("PlayerA");
                // The voice URL in the handshake answer names the game port, not the separate
                // voice listener port.
                assertEquals("ws://localhost:" + game, answer[0]);

                var voice = Standin.Client.connect("ws://127.0.0.1:" + game, answer[1]);
                paper.await("Voice client connected");
                // The voice connection came in on the game port and was passed on by the bridge,
                // which logs its own proxy address.
                paper.await("from 127.0.0.1 (via proxy 127.0.0.1:");
                assertTrue(voice.isOpen());

                // The voice client and seven requests still sending their headers fill the eight
                // connections one address may hold; whichever comes ninth is closed at once.
                List<Socket> held = new ArrayList<>();
                for (int i = 0; i < 8; i++) {
                    Socket request = new Socket("127.0.0.1", game);
                    request.getOutputStream().write("GET / HTTP/1.1\r\n".getBytes(StandardCharsets.US_ASCII));
                    // Each socket sends only the request line and never ends its headers, so any
                    // socket the bridge keeps stays open. Reads give up after 300 ms.
                    request.setSoTimeout(300);
                    held.add(request);
                }
                int refused = 0;
                for (Socket request : held) {
                    try {
                        // A read that returns -1 means the bridge closed that socket; a timeout
                        // means the socket is still held.
                        if (request.getInputStream().read() == -1) refused++;
                    } catch (java.net.SocketTimeoutException stillOpen) {
                        // Held by the bridge, waiting for the rest of its headers.
                    }
                }
                // Exactly one of the eight sockets must have been closed.
                assertEquals(1, refused);
                for (Socket request : held) request.close();
            }
            // Leaving the try block closes the Minecraft socket, and the plugin logs that the
            // player left.
            paper.await("PlayerA left the game");
        }
    }
}
