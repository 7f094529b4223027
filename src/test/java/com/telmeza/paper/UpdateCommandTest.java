/*
 * Drives the update command of a Standin server end to end against a ReleaseFeed that serves one
 * 1.1.0 jar. The first start uses the config's default endpoint and expects a connection failure.
 * The test then rewrites the endpoint in the config.yml that start produced and starts again in
 * the same directory. The second start's own check must announce 1.1.0 before an operator joins.
 * The test then walks through permissions, the check, the listing, a refused unsigned download, a
 * staged download with signature checks off, and a disabled checker. Each step relies on config
 * edits made by the step before, so the order matters.
 */
package com.telmeza.paper;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.feed.ReleaseFeed;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

/** /ssvc-server update against the stand-in feed, and the admin notice on join. */
class UpdateCommandTest {
    @Test
    void updateFindsListsStagesAndTellsAdmins(@TempDir Path dir) throws Exception {
        // Files under the release folder are what the feed lists on that channel; the two bytes
        // written here are compared later against the staged file.
        Path release = Files.createDirectories(dir.resolve("feed/release"));
        Files.write(release.resolve("telmeza-server-paper-1.1.0.jar"), new byte[] {7, 7});
        Path config = dir.resolve("plugins/TelmeZa/config.yml");
        try (ReleaseFeed feed = new ReleaseFeed(dir.resolve("feed"), 0)) {
            try (Standin paper = new Standin(dir, "")) {
                // Standin's endpoint is a closed port: the connect failure carries no message of its own.
                paper.run("ssvc-server update");
                paper.await("Update check failed: java.net.ConnectException");
                // The config.yml written by the first start is edited in place so that the second
                // Standin, in the same directory, points at the feed; replaceFirst touches only
                // the first endpoint line.
                Files.writeString(config, Files.readString(config).replaceFirst("endpoint: \".*\"", "endpoint: \"" + feed.endpoint() + "\""));
            }
            try (Standin paper = new Standin(dir, "")) {
                // The check at start, with no command typed, is what an admin who joins is told of.
                long end = System.nanoTime() + 10_000_000_000L;
                while (paper.output.stream().noneMatch(line -> line.contains("Updates: 1.1.0 is available")) && System.nanoTime() < end) {
                    paper.run("ssvc-server status");
                    Thread.sleep(100);
                }
                // The operator joins only after the announcement is seen, so the join notice has a
                // result to report.
                paper.run("op Admin");
                paper.run("join Admin");
                paper.await("[Admin] chat: [TelmeZa] TelmeZa 1.1.0 is available");

                paper.run("join PlayerA");
                paper.run("as PlayerA ssvc-server update");
                paper.await("[PlayerA] chat: You do not have permission to use this command.");
                // Without telmeza.command the command itself is refused; once that is granted, the
                // update subcommand gives its own refusal naming telmeza.updates.
                paper.run("perm PlayerA telmeza.command true");
                paper.run("as PlayerA ssvc-server update");
                paper.await("You do not have permission to manage TelmeZa updates (telmeza.updates).");

                paper.run("ssvc-server update");
                paper.await("TelmeZa 1.1.0 is available (this is 1.0.0). Run /ssvc-server update confirm to download it.");
                paper.run("ssvc-server update list");
                paper.await("Builds on channel release: 1.1.0");
                // With the signature check left on, confirming is refused because the feed's jar
                // is not signed.
                paper.run("ssvc-server update confirm");
                paper.await("Update download failed: This build is not signed");

                // Switching off the signature check and reloading is what lets the same confirm
                // succeed and put the feed's bytes in plugins/update.
                Files.writeString(config, Files.readString(config).replace("skip-signature-check: false", "skip-signature-check: true"));
                paper.run("ssvc-server reload");
                paper.run("ssvc-server update confirm");
                paper.await("it is installed at the next server start.");
                assertArrayEquals(new byte[] {7, 7}, Files.readAllBytes(dir.resolve("plugins/update/telmeza-server.jar")));
                paper.run("op Admin2");
                paper.run("join Admin2");
                // Once a build is staged, a newly joined operator gets no chat line at all.
                assertTrue(paper.output.stream().noneMatch(line -> line.startsWith("[Admin2] chat")), "a staged build is not offered");

                // The replace needs the exact two-line layout of the generated config;
                // String.replace changes nothing if that text differs.
                Files.writeString(config, Files.readString(config).replace("updates:\n  enabled: true", "updates:\n  enabled: false"));
                paper.run("ssvc-server reload");
                paper.run("ssvc-server update");
                paper.await("Update checking is disabled (updates.enabled in config.yml).");
            }
        }
    }
}
