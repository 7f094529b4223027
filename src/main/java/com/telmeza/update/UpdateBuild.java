/*
 * One build as the release feed describes it, and the checks a build must pass before anything is
 * fetched: a checksum and a secure URL to fetch from, and a file name that cannot leave the
 * update folder.
 */
package com.telmeza.update;

import java.io.IOException;
import java.net.URI;
import java.net.InetAddress;
import java.util.Locale;
import java.util.Map;

/**
 * @param version   the build's version
 * @param file      the jar's file name
 * @param url       where to download it
 * @param sha256    the jar's SHA-256, hex
 * @param size      its size in bytes, 0 when not known
 * @param signature the feed's Ed25519 signature, base64, or null for an unsigned build
 */
public record UpdateBuild(String version, String file, String url, String sha256, long size, String signature) {
	/** The build from one feed object; missing fields are null (size 0). */
	public static UpdateBuild from(Map<String, Object> json) {
		return new UpdateBuild(text(json.get("version")), text(json.get("file")), text(json.get("url")),
			text(json.get("sha256")), json.get("size") instanceof Number size ? size.longValue() : 0L,
			text(json.get("signature")));
	}

	private static String text(Object value) {
		return value == null ? null : value.toString();
	}

	/** A build can only be checked after download with a 64-digit SHA-256 and a secure URL. */
	public static void requireVerifiable(String sha256, String url) throws IOException {
		if (sha256 == null || !sha256.matches("[0-9a-fA-F]{64}")) {
			throw new IOException("The update service gave no valid SHA-256 for this build");
		}
		requireSecure(url);
	}

	/** A plain jar name: no folder, no parent reference, nothing hidden. */
	public static void requireSafeFileName(String file) throws IOException {
		if (file == null || !file.matches("[A-Za-z0-9][A-Za-z0-9._+-]*\\.jar") || file.contains("..")) {
			throw new IOException("The update service named an unsafe file: " + file);
		}
	}

	/** https anywhere; plain http only to a loopback host, so a local feed can serve it. */
	public static void requireSecure(String url) throws IOException {
		URI uri;
		try {
			uri = URI.create(url);
		} catch (IllegalArgumentException | NullPointerException e) {
			throw new IOException("Not a valid update URL: " + url);
		}
		String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
		if (scheme.equals("https") && uri.getHost() != null) return;
		if (scheme.equals("http") && uri.getHost() != null && loopback(uri.getHost())) return;
		throw new IOException("Refusing an insecure update URL: " + url);
	}

	private static boolean loopback(String host) {
		if (host.equalsIgnoreCase("localhost")) return true;
		String bare = host.startsWith("[") && host.endsWith("]") ? host.substring(1, host.length() - 1) : host;
		// Only literal addresses are judged, so no name is looked up on the network.
		if (!bare.matches("[0-9.]+|[0-9a-fA-F:]+")) return false;
		try {
			return InetAddress.getByName(bare).isLoopbackAddress();
		} catch (IOException e) {
			return false;
		}
	}
}
