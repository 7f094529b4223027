/*
 * Builds the exact UTF-8 text that release and addon artifacts are signed over, and verifies
 * Ed25519 signatures of it against the pinned keys. require and valid bind a release's file,
 * checksum, size, version, side, loader and game version into one message, treating Quilt as
 * Fabric. requireChosen also lets an unsigned build through when publishedBeforeSigning matches
 * its expected name and a LegacyBuilds entry. Verification tries keys from MIN_KEY_EPOCH upward
 * and stops at the first match, and any decoding or crypto failure becomes false rather than an
 * exception.
 */
package com.telmeza.update;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Locale;

/**
 * Ed25519 signatures over release and addon metadata, checked against pinned
 * public keys that ship in every jar.
 */
public final class UpdateSignature {
	/**
	 * Accepted public keys as base64 of the raw 32-byte Ed25519 key, in epoch
	 * order (1-based position).
	 */
	static final String[] PUBLIC_KEYS = {
		"Zk8Fgmg4k0olORH8vQPIH8YX0t8e7Uve38yJ3CG3qao=",
		"cfuCAZdYbz3qieu7WOfFf+dn0S5vhHTzXwYKYU6qVVM=",
	};

	/**
	 * The 1-based position in PUBLIC_KEYS of the first key this binary still
	 * trusts; keys before it are ignored.
	 */
	static final int MIN_KEY_EPOCH = 1;

	/**
	 * Fixed header that key() prepends to every raw key; together they form the encoding handed to
	 * X509EncodedKeySpec.
	 */
	private static final byte[] X509_PREFIX = {
		0x30, 0x2a, 0x30, 0x05, 0x06, 0x03, 0x2b, 0x65, 0x70, 0x03, 0x21, 0x00
	};

	private UpdateSignature() {
	}

	/** The canonical signed document for a release artifact. */
	public static byte[] message(String file, String sha256, long size, String version, String side, String loader, String minecraft) {
		// Field order, labels, newlines and the lowercasing of sha256 are all part of the signed
		// bytes, so changing any of them breaks every existing signature. Null fields become
		// empty, and size is written in decimal, for example "size=1048576".
		return ("telmeza-release-v1\n"
			+ "file=" + nullToEmpty(file) + "\n"
			+ "sha256=" + nullToEmpty(sha256).toLowerCase(Locale.ROOT) + "\n"
			+ "size=" + size + "\n"
			+ "version=" + nullToEmpty(version) + "\n"
			+ "side=" + nullToEmpty(side) + "\n"
			+ "loader=" + nullToEmpty(loader) + "\n"
			+ "minecraft=" + nullToEmpty(minecraft) + "\n").getBytes(StandardCharsets.UTF_8);
	}

	/** Canonical signed document V1 for addon jars. */
	public static byte[] addonMessage(String id, String version, String kind, String sha256, String minecraft) {
		// The V1 text covers neither loader nor side, so a V1 signature holds for any loader or
		// side that shares the other fields.
		return ("telmeza-addon-v1\n"
			+ "id=" + nullToEmpty(id) + "\n"
			+ "version=" + nullToEmpty(version) + "\n"
			+ "kind=" + nullToEmpty(kind) + "\n"
			+ "sha256=" + nullToEmpty(sha256).toLowerCase(Locale.ROOT) + "\n"
			+ "minecraft=" + nullToEmpty(minecraft) + "\n").getBytes(StandardCharsets.UTF_8);
	}

	/** Canonical signed document V2 for addon jars, also covering loader and side. */
	public static byte[] addonMessageV2(String id, String version, String kind, String sha256, String minecraft,
										String loader, String side) {
		// The header line differs from V1, so a V1 signature never verifies as V2 even when every
		// shared field matches.
		return ("telmeza-addon-v2\n"
			+ "id=" + nullToEmpty(id) + "\n"
			+ "version=" + nullToEmpty(version) + "\n"
			+ "kind=" + nullToEmpty(kind) + "\n"
			+ "sha256=" + nullToEmpty(sha256).toLowerCase(Locale.ROOT) + "\n"
			+ "minecraft=" + nullToEmpty(minecraft) + "\n"
			+ "loader=" + nullToEmpty(loader) + "\n"
			+ "side=" + nullToEmpty(side) + "\n").getBytes(StandardCharsets.UTF_8);
	}

	/** True only for an endpoint on the built-in official updater host. */
	public static boolean isOfficial(URI endpoint) {
		URI official = URI.create(UpdateSettings.DEFAULT_ENDPOINT);
		// Compares hosts only, ignoring case, scheme, port and path; a URI with no host, such as a
		// relative one, is never official.
		return endpoint != null && endpoint.getHost() != null && official.getHost().equalsIgnoreCase(endpoint.getHost());
	}

	/** Throws unless the signature covers exactly this artifact's metadata. */
	public static void require(String file, String sha256, long size, String version, String signature, String side, String loader, String minecraft) throws IOException {
		if (!valid(file, sha256, size, version, signature, side, loader, minecraft)) {
			// A missing signature gets a different message from one that fails to verify.
			throw new IOException(signature == null || signature.isBlank()
				? "This build is not signed by the TelmeZa maintainer; not installing it"
				: "This build's signature does not match; not installing it");
		}
	}

	public static void requireChosen(String file, String sha256, long size, String version, String signature,
									 String side, String loader, String minecraft) throws IOException {
		// The legacy path is tried only when no signature is supplied; a supplied but bad
		// signature always goes through require and fails.
		if (signature == null || signature.isBlank()) {
			if (publishedBeforeSigning(file, sha256, version, side, loader, minecraft)) {
				return;
			}
		}
		require(file, sha256, size, version, signature, side, loader, minecraft);
	}

	public static boolean valid(String file, String sha256, long size, String version, String signature, String side, String loader, String minecraft) {
		// The loader is mapped before the message is built, so a "quilt" request verifies against
		// the "fabric" message.
		return verify(message(file, sha256, size, version, side, fabricForQuilt(loader), minecraft), signature);
	}

	/**
	 * Accepts an unsigned artifact only when its expected file name matches and
	 * its exact file and SHA-256 are a known build from before signing.
	 */
	public static boolean publishedBeforeSigning(String file, String sha256, String version,
												 String side, String loader, String minecraft) {
		// For example, side "server", loader "quilt", version "1.2.0" and minecraft "1.20.1"
		// expect "telmeza-server-fabric-1.2.0+mc1.20.1.jar". Both the name and the LegacyBuilds
		// lookup must agree, and a null side is concatenated as "null".
		String expected = "telmeza-" + side + "-" + fabricForQuilt(loader) + "-" + version
			+ (minecraft == null || minecraft.isBlank() ? "" : "+mc" + minecraft) + ".jar";
		return expected.equals(file) && LegacyBuilds.contains(sha256, file);
	}

	public static boolean addonPublishedBeforeSigning(String file, String sha256, String id, String version, String minecraft) {
		// Unlike the release name, minecraft is not optional here, so a null value yields
		// "-mcnull" in the expected name.
		String expected = "telmeza-addon-" + id + "-" + version + "-mc" + minecraft + ".jar";
		return expected.equals(file) && LegacyBuilds.contains(sha256, file);
	}

	/** Quilt builds are named and signed as Fabric builds. */
	private static String fabricForQuilt(String loader) {
		return "quilt".equals(loader) ? "fabric" : loader;
	}

	/**
	 * True only for a signature produced by one of the pinned keys.
	 * Any parse problem is a false, never an exception.
	 */
	public static boolean verify(byte[] message, String signature) {
		return verify(message, signature, PUBLIC_KEYS, MIN_KEY_EPOCH);
	}

	/**
	 * Epoch-aware verification: only keys at positions >= max(1, minEpoch) (1-based
	 * into keys) are consulted.
	 */
	static boolean verify(byte[] message, String signature, String[] keys, int minEpoch) {
		// Epochs are 1-based, so epoch e reads keys[e - 1]. A minEpoch below 1 is raised to 1, and
		// one above keys.length checks nothing and returns false. With MIN_KEY_EPOCH 1 and two
		// keys, both are tried in order.
		for (int epoch = Math.max(1, minEpoch); epoch <= keys.length; epoch++) {
			if (verify(message, signature, keys[epoch - 1])) return true;
		}
		return false;
	}

	static boolean verify(byte[] message, String signature, String publicKey) {
		if (signature == null || signature.isBlank()) return false;
		try {
			// Surrounding whitespace is stripped before decoding, and anything other than 64
			// decoded bytes is rejected before a key is built. IllegalArgumentException covers bad
			// base64 in either the signature or the key.
			byte[] raw = Base64.getDecoder().decode(signature.strip());
			if (raw.length != 64) return false;
			Signature check = Signature.getInstance("Ed25519");
			check.initVerify(key(publicKey));
			check.update(message);
			return check.verify(raw);
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			return false;
		}
	}

	// Wraps a raw Ed25519 key in the X.509 SubjectPublicKeyInfo header.
	private static PublicKey key(String base64) throws GeneralSecurityException {
		// The decoded key length is not checked here; a malformed key makes generatePublic throw,
		// which verify turns into false.
		byte[] raw = Base64.getDecoder().decode(base64);
		byte[] encoded = new byte[X509_PREFIX.length + raw.length];
		System.arraycopy(X509_PREFIX, 0, encoded, 0, X509_PREFIX.length);
		System.arraycopy(raw, 0, encoded, X509_PREFIX.length, raw.length);
		return KeyFactory.getInstance("Ed25519").generatePublic(new X509EncodedKeySpec(encoded));
	}

	private static String nullToEmpty(String value) {
		return value == null ? "" : value;
	}
}
