/*
 * Checks server addons end to end through a Standin server: an example addon is compiled from
 * examples/CinemaAddon.java, jarred with a service entry and picked up on reload, then listed in
 * the addon and status output, while a jar without an addon is reported instead of loaded. The
 * addon's commands change a cinema screen, and the connected client sees each change as
 * CinemaProtocol text frames. The screen keeps its state when a reload moves the listener to
 * another port. A second test needs no server: it encodes 64 screens, appends a 65th by hand and
 * checks what the parser keeps.
 */
package com.telmeza.paper;

import com.telmeza.transport.CinemaProtocol;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import static org.junit.jupiter.api.Assertions.*;

/** Server addons: the example addon built into a jar, loaded, listed, run and driving a screen. */
class AddonTest {
    @Test
    void theExampleAddonDrivesAScreenFromItsCommands(@TempDir Path dir) throws Exception {
        try (Standin paper = new Standin(dir, "")) {
            paper.run("ssvc-server addon");
            // This is checked before any jar exists, so the addons counted later can only have
            // come from the reload below.
            paper.await("No server addons are loaded. Drop their jars in");
            Path addons = dir.resolve("plugins/TelmeZa/addons");
            // The extra entry is a service-provider file naming example.CinemaAddon as an
            // implementation of ServerAddon.
            Standin.buildExample("CinemaAddon", Files.createDirectories(dir.resolve("classes")), addons.resolve("cinema.jar"),
                    "META-INF/services/com.telmeza.api.addon.ServerAddon", "example.CinemaAddon\n");
            // This jar holds only readme.txt and no service entry, so the reload must report it as
            // holding no addon rather than fail.
            try (JarOutputStream empty = new JarOutputStream(Files.newOutputStream(addons.resolve("empty.jar")))) {
                empty.putNextEntry(new JarEntry("readme.txt"));
            }
            Path config = dir.resolve("plugins/TelmeZa/config.yml");
            // The bare "cinema pause" and "cinema seek" commands below work only once
            // root-commands is switched on here.
            Files.writeString(config, Files.readString(config).replace("root-commands:\n    enabled: false", "root-commands:\n    enabled: true"));
            // The addon jars are picked up by this reload; before it the addon list is empty.
            paper.run("ssvc-server reload");
            paper.run("ssvc-server addon");
            paper.await("Server addons (1)");
            paper.await("/ssvc-server addon cinema - One screen in the spawn hall: play, pause, seek.");
            paper.run("ssvc-server status");
            paper.await("Server addons loaded: cinema");
            paper.await("Addon not loaded: empty.jar: no addon in it");

            // The client has to be connected before play, so that it receives the screen update.
            var client = paper.connected("PlayerA", "world", 0);
            paper.run("ssvc-server addon cinema play https://films.invalid/one.mp4 30");
            paper.await("Playing https://films.invalid/one.mp4");
            // text() throws away frames until one has the cinema prefix and parses to at least one
            // screen, so a screen list that arrives empty is skipped.
            var screens = CinemaProtocol.parse(client.text(text -> text.startsWith(CinemaProtocol.PREFIX)
                    && !CinemaProtocol.parse(text).isEmpty()));
            assertEquals("hall", screens.get(0).id());
            assertTrue(screens.get(0).playing());
            assertEquals("https://films.invalid/one.mp4", screens.get(0).source());

            paper.run("cinema pause");
            paper.await("Paused");
            // Each wait takes frames off the client's queue, so the pause and then the seek are
            // each matched only in frames that arrive after the previous match.
            client.text(text -> text.startsWith(CinemaProtocol.PREFIX) && !CinemaProtocol.parse(text).get(0).playing());
            paper.run("cinema seek 12.5");
            client.text(text -> text.startsWith(CinemaProtocol.PREFIX) && CinemaProtocol.parse(text).get(0).positionSeconds() == 12.5);

            // A new listener on another port takes the screen over as it stands.
            Files.writeString(config, Files.readString(config).replace("port: " + paper.port, "port: " + Standin.freePort()));
            paper.run("ssvc-server reload");
            paper.await("Voice listener reloaded.");
            paper.run("cinema");
            // The 12.5 s seek is printed rounded, as 13 s, and the state is still paused after the
            // listener moved.
            paper.await("hall: paused at https://films.invalid/one.mp4 at 13 s");
            paper.run("ssvc-server addon cinema seek");
            // A seek with no number makes the addon fail, and the reply carries the addon's usage
            // text.
            paper.await("The 'cinema' addon failed to run that: seek <seconds>");
            paper.run("ssvc-server addon nope");
            paper.await("No server addon named 'nope'.");
        }
    }

    @Test
    void theSixtyFourthScreenKeepsItsSpeakersAndLaterScreensAreDropped() {
        List<CinemaProtocol.Screen> screens = new ArrayList<>();
        // Each screen i gets exactly one speaker whose position follows i, so every screen's
        // speaker list is different from the others.
        for (int i = 0; i < 64; i++) {
            screens.add(new CinemaProtocol.Screen("s" + i, "world", i, 64, 0, CinemaProtocol.Facing.SOUTH, 4, 2,
                    null, false, 0, 0, 0, List.of(new CinemaProtocol.Speaker(i, 64, 1, CinemaProtocol.Facing.SOUTH, 20))));
        }
        // A hand-written 65th screen line, s64, comes after the 64 encoded ones. The parser must
        // keep 64 screens, and screen 63's speakers must come through whole.
        String message = CinemaProtocol.encode(screens) + "S s64 d29ybGQ= 0 64 0 south 4 2 0 0 - 0 0\n";
        var parsed = CinemaProtocol.parse(message);
        assertEquals(64, parsed.size());
        assertEquals(screens.get(63).speakers(), parsed.get(63).speakers());
    }
}
