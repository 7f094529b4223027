/*
 * Runs UpdateService against a ReleaseFeed that serves three jars on one release channel. Only
 * builds matching the platform and game version are offered, newest first, and a download is kept
 * only if it passes verification. The service that keeps the signature check is refused; the one
 * built with a fifth true argument stages a jar whose checksum matches the feed's, then rejects a
 * build that declares another file's checksum. The second test passes malformed or unsafe input
 * directly to the static guards.
 */
package com.telmeza.update;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.feed.ReleaseFeed;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** UpdateService against the stand-in release feed. */
class UpdateServiceTest {
    @Test
    void checksListsAndDownloadsOnlyWhatItCanVerify(@TempDir Path dir) throws Exception {
        Path release = Files.createDirectories(dir.resolve("feed/release"));
        // The +mc1.21.4 suffix marks 1.2.0 for that game version, the 1.1.0 name carries none, and
        // the fabric jar is for another platform; versions later lists only 1.2.0 and 1.1.0.
        Files.write(release.resolve("telmeza-server-paper-1.2.0+mc1.21.4.jar"), new byte[] {1, 2, 3});
        Files.write(release.resolve("telmeza-server-paper-1.1.0.jar"), new byte[] {4});
        Files.write(release.resolve("telmeza-server-fabric-9.0.0.jar"), new byte[] {5});
        Path staged = dir.resolve("update");
        try (ReleaseFeed feed = new ReleaseFeed(dir.resolve("feed"), 0)) {
            var signed = new UpdateService(new UpdateSettings(true, "release", feed.endpoint(), true), "test");
            UpdateBuild newest = signed.check("server", "paper", "1.21.4", "1.0.0").orElseThrow();
            assertEquals("1.2.0", newest.version());
            // size is the jar's byte count, three here.
            assertEquals(3, newest.size());
            // Checking from 1.2.0 finds nothing newer.
            assertTrue(signed.check("server", "paper", "1.21.4", "1.2.0").isEmpty());
            assertEquals(List.of("1.2.0", "1.1.0"),
                    signed.versions("server", "paper", "1.21.4", 10).stream().map(UpdateBuild::version).toList());

            var unsigned = assertThrows(IOException.class, () -> signed.download(newest, staged, "server", "paper", "1.21.4"));
            assertEquals("This build is not signed by the TelmeZa maintainer; not installing it", unsigned.getMessage());
            // A refused download leaves no update directory behind.
            assertFalse(Files.exists(staged));

            var skipping = new UpdateService(new UpdateSettings(true, "release", feed.endpoint(), true, true), "test");
            Path jar = skipping.download(newest, staged, "server", "paper", "1.21.4");
            assertEquals(newest.sha256(), UpdateApplier.sha256(jar));

            // This build points at the one-byte 1.1.0 jar but carries 1.2.0's checksum, so the
            // download fails and the jar staged earlier stays the only file.
            UpdateBuild tampered = new UpdateBuild("1.1.0", "telmeza-server-paper-1.1.0.jar",
                    feed.endpoint() + "/artifacts/release/telmeza-server-paper-1.1.0.jar", newest.sha256(), 1, null);
            var mismatch = assertThrows(IOException.class, () -> skipping.download(tampered, staged, "server", "paper", "1.21.4"));
            assertTrue(mismatch.getMessage().contains("did not match its checksum"));
            assertEquals(List.of(jar), Files.list(staged).toList());
        }
    }

    @Test
    void feedAnswersAreCheckedBeforeUse() {
        // A truncated JSON array raises an IOException.
        assertThrows(IOException.class, () -> Json.parse("{\"update\": [1, 2"));
        // Plain http to a named host is refused while a loopback address passes, and a file name
        // that climbs out with .. is refused.
        assertThrows(IOException.class, () -> UpdateBuild.requireSecure("http://feed.example/v1/update"));
        assertThrows(IOException.class, () -> UpdateBuild.requireSafeFileName("../telmeza.jar"));
        assertDoesNotThrow(() -> UpdateBuild.requireSecure("http://127.0.0.1:8642/v1/update"));
    }
}
