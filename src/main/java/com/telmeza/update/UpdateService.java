/*
 * Queries a release feed for builds matching a side, loader and game version, and downloads a
 * chosen build into a directory. check and versions both build their query string with target and
 * query, fetch JSON through getJson, and turn the "update" object or the "versions" array into
 * UpdateBuild values. download validates the build's metadata and, unless the settings skip it,
 * its signature. It then streams the body into a ".part" file capped by copyAtMost, compares the
 * SHA-256, and only after a match moves the file to its final name. One HttpClient, which follows
 * normal redirects, is shared by every call.
 */
package com.telmeza.update;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public final class UpdateService {
	private final UpdateSettings settings;
	private final String userAgent;
	/**
	 * Only the connect timeout is set here; each request sets its own overall timeout, 15 seconds
	 * for JSON and 10 minutes for downloads.
	 */
	private final HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).followRedirects(HttpClient.Redirect.NORMAL).build();

	public UpdateService(UpdateSettings settings, String userAgent) {
		this.settings = settings;
		this.userAgent = userAgent;
	}

	public UpdateSettings settings() {
		return this.settings;
	}

	/**
	 * The query always carries side, loader, channel and current, and carries mc only for a
	 * non-blank minecraft. For example, side "server", loader "fabric", no minecraft, channel
	 * "release" and current "1.2" give
	 * "/v1/update?side=server&loader=fabric&channel=release&current=1.2". A missing or null
	 * "update" field yields an empty Optional.
	 */
	public Optional<UpdateBuild> check(String side, String loader, String minecraft, String current) throws IOException, InterruptedException {
		StringBuilder url = new StringBuilder(this.settings.endpoint()).append("/v1/update?").append(target(side, loader, minecraft)).append('&');
		url.append(query("channel", this.settings.channel())).append('&').append(query("current", current));
		Map<String, Object> response = Json.object(getJson(url.toString()));
		Object update = response.get("update");
		return update == null ? Optional.empty() : Optional.of(UpdateBuild.from(Json.object(update)));
	}

	/**
	 * Builds keep the order of the response's "versions" array and come back in an unmodifiable
	 * list; limit is appended as given, with no range check.
	 */
	public List<UpdateBuild> versions(String side, String loader, String minecraft, int limit) throws IOException, InterruptedException {
		String url = this.settings.endpoint() + "/v1/versions?" + target(side, loader, minecraft) + "&"
			+ query("channel", this.settings.channel()) + "&limit=" + limit;
		List<UpdateBuild> builds = new ArrayList<>();
		for (Object entry : Json.array(Json.object(getJson(url)).get("versions"))) {
			builds.add(UpdateBuild.from(Json.object(entry)));
		}
		return List.copyOf(builds);
	}

	public Path download(UpdateBuild build, Path directory, String side, String loader, String minecraft) throws IOException, InterruptedException {
		UpdateBuild.requireVerifiable(build.sha256(), build.url());
		UpdateBuild.requireSafeFileName(build.file());
		if (!this.settings.skipSignatureCheck()) {
			// The artifact's signature is checked before any bytes are downloaded.
			UpdateSignature.require(build.file(), build.sha256(), build.size(), build.version(), build.signature(), side, loader, minecraft);
		}
		Files.createDirectories(directory);
		// Bytes go to a sibling ".part" file, so the final name only appears after the checksum
		// matches; a failed copy or a mismatch deletes the partial file.
		Path partial = directory.resolve(build.file() + ".part");
		HttpRequest request = HttpRequest.newBuilder(URI.create(build.url())).timeout(Duration.ofMinutes(10)).header("User-Agent", this.userAgent).GET().build();
		HttpResponse<InputStream> response = this.http.send(request, HttpResponse.BodyHandlers.ofInputStream());
		if (response.statusCode() / 100 != 2) {
			// Closing the unread body hands the connection back to the shared client.
			response.body().close();
			throw new IOException("HTTP " + response.statusCode() + " downloading " + build.file());
		}
		// A size of zero or less counts as unknown, so such a build may stream up to
		// UNKNOWN_SIZE_LIMIT, 268,435,456 bytes.
		long limit = build.size() > 0 ? build.size() : UNKNOWN_SIZE_LIMIT;
		try (InputStream in = response.body(); OutputStream out = Files.newOutputStream(partial)) {
			copyAtMost(in, out, limit, build.file());
		} catch (IOException e) {
			Files.deleteIfExists(partial);
			throw e;
		}
		String actual = UpdateApplier.sha256(partial);
		if (!actual.equalsIgnoreCase(build.sha256())) {
			Files.deleteIfExists(partial);
			throw new IOException("Downloaded " + build.file() + " did not match its checksum");
		}
		Path destination = directory.resolve(build.file());
		// REPLACE_EXISTING lets a repeat download of the same file name overwrite the earlier
		// copy.
		Files.move(partial, destination, StandardCopyOption.REPLACE_EXISTING);
		return destination;
	}

	// Enforce the promised size while bytes stream, so an oversized download
	// cannot fill the disk before the SHA-256 comparison. A build without a
	// positive size uses one fixed ceiling instead.
	static final long UNKNOWN_SIZE_LIMIT = 256L * 1024 * 1024;

	/**
	 * Adds each chunk to the total before writing it, so a chunk that would pass limit is never
	 * written. With limit 100 and two reads of 64 bytes, total reaches 128 and the second chunk is
	 * dropped with an exception. A total exactly equal to limit is allowed and returned.
	 */
	static long copyAtMost(InputStream in, OutputStream out, long limit, String name) throws IOException {
		byte[] buffer = new byte[64 * 1024];
		long total = 0;
		for (int read; (read = in.read(buffer)) != -1; ) {
			total += read;
			if (total > limit) {
				throw new IOException(name + " is larger than the " + limit
					+ " bytes it was meant to be");
			}
			out.write(buffer, 0, read);
		}
		return total;
	}

	/**
	 * minecraft is left out entirely when null or blank, while a null side or loader is still sent
	 * as an empty value by query.
	 */
	private String target(String side, String loader, String minecraft) {
		String query = query("side", side) + "&" + query("loader", loader);
		if (minecraft != null && !minecraft.isBlank()) {
			query += "&" + query("mc", minecraft);
		}
		return query;
	}

	/**
	 * Null becomes an empty value, so "name=" is still sent; URLEncoder applies form encoding,
	 * turning a space into "+".
	 */
	private static String query(String name, String value) {
		return name + "=" + URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8);
	}

	private Object getJson(String url) throws IOException, InterruptedException {
		// The endpoint comes from configuration (normalizeEndpoint only trims
		// slashes), so it is checked before any request is sent.
		UpdateBuild.requireSecure(url);
		HttpRequest request = HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(15))
			.header("Accept", "application/json").header("User-Agent", this.userAgent).GET().build();
		HttpResponse<String> response = this.http.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
		if (response.statusCode() / 100 != 2) {
			throw new IOException("HTTP " + response.statusCode() + " from the update service");
		}
		// The body is parsed only after the status check, so any non-2xx status fails with an
		// IOException and is never parsed.
		return Json.parse(response.body());
	}
}
