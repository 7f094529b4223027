/*
 * Checks a downloaded build and puts it where the host takes it at its next start: Paper replaces
 * a plugin jar with the jar of the same name in its update folder, so a download is staged there
 * under the running plugin's file name.
 */
package com.telmeza.update;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

public final class UpdateApplier {
	private UpdateApplier() {
	}

	/** The file's SHA-256 as lower-case hex. */
	public static String sha256(Path file) throws IOException {
		MessageDigest digest;
		try {
			digest = MessageDigest.getInstance("SHA-256");
		} catch (NoSuchAlgorithmException e) {
			throw new IOException(e);
		}
		try (InputStream in = Files.newInputStream(file)) {
			byte[] buffer = new byte[64 * 1024];
			for (int read; (read = in.read(buffer)) != -1; ) {
				digest.update(buffer, 0, read);
			}
		}
		return HexFormat.of().formatHex(digest.digest());
	}

	/**
	 * Moves a downloaded jar to updateFolder under the running jar's name, replacing an earlier
	 * staged copy.
	 */
	public static Path stage(Path downloaded, Path updateFolder, String runningJarName) throws IOException {
		Files.createDirectories(updateFolder);
		Path target = updateFolder.resolve(runningJarName);
		if (!downloaded.toAbsolutePath().equals(target.toAbsolutePath())) {
			Files.move(downloaded, target, StandardCopyOption.REPLACE_EXISTING);
		}
		return target;
	}
}
