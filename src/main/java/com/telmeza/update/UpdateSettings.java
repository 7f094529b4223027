/*
 * Immutable updater configuration whose compact constructor swaps a blank channel or endpoint for
 * the defaults, strips whitespace and drops trailing slashes, so UpdateService can append paths
 * such as "/v1/update" directly.
 */
package com.telmeza.update;

public record UpdateSettings(boolean enabled, String channel, String endpoint, boolean notifyAdmins, boolean skipSignatureCheck) {
	public static final String DEFAULT_ENDPOINT = "https://release-feed.example";
	public static final String DEFAULT_CHANNEL = "release";

	public UpdateSettings {
		channel = channel == null || channel.isBlank() ? DEFAULT_CHANNEL : channel.strip();
		endpoint = normalizeEndpoint(endpoint);
	}

	/**
	 * This four-argument form always passes false, leaving signature checks on.
	 */
	public UpdateSettings(boolean enabled, String channel, String endpoint, boolean notifyAdmins) {
		this(enabled, channel, endpoint, notifyAdmins, false);
	}

	public static UpdateSettings defaults() {
		return new UpdateSettings(true, DEFAULT_CHANNEL, DEFAULT_ENDPOINT, true);
	}

	private static String normalizeEndpoint(String configured) {
		String value = configured == null || configured.isBlank() ? DEFAULT_ENDPOINT : configured.strip();
		while (value.endsWith("/")) {
			value = value.substring(0, value.length() - 1);
		}
		return value;
	}
}
