/*
 * The builds published before releases were signed, by file name and SHA-256. This code base
 * knows of none, so the table is empty and every unsigned build needs its signature.
 */
package com.telmeza.update;

import java.util.Locale;
import java.util.Map;

final class LegacyBuilds {
	/** File name to lower-case SHA-256. */
	private static final Map<String, String> BUILDS = Map.of();

	private LegacyBuilds() {
	}

	static boolean contains(String sha256, String file) {
		return sha256 != null && sha256.toLowerCase(Locale.ROOT).equals(BUILDS.get(file));
	}
}
