/*
 * STAND-IN for the release feed, which cannot be reached from here: serves /v1/update, /v1/versions
 * and the jars themselves from a folder on loopback. Each channel is a subfolder of jars named
 * telmeza-<side>-<loader>-<version>[+mc<minecraft>].jar, described with their real SHA-256 and
 * size. It holds no signing key, so its builds carry no signature.
 *
 *   java -cp stubs/target/telmeza-stubs-1.0.0-server.jar standin.feed.ReleaseFeed <folder> [port]
 */
package standin.feed;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

public final class ReleaseFeed implements AutoCloseable {
    private static final Pattern NAME = Pattern.compile("telmeza-([a-z]+)-([a-z]+)-([0-9][0-9A-Za-z.-]*?)(?:\\+mc([0-9.]+))?\\.jar");

    private record Build(String channel, String side, String loader, String version, String minecraft, Path jar) {
    }

    private final Path folder;
    private final HttpServer http;

    public ReleaseFeed(Path folder, int port) throws IOException {
        this.folder = folder;
        this.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/v1/update", exchange -> answer(exchange, update(query(exchange))));
        http.createContext("/v1/versions", exchange -> answer(exchange, versions(query(exchange))));
        http.createContext("/artifacts/", this::artifact);
        http.start();
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: java -cp telmeza-stubs-server.jar standin.feed.ReleaseFeed <folder> [port]");
            System.exit(2);
        }
        ReleaseFeed feed = new ReleaseFeed(Path.of(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 8642);
        System.out.println("Release feed on " + feed.endpoint() + " serving " + args[0]);
    }

    /** What config.yml's updates.endpoint should say. */
    public String endpoint() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    @Override
    public void close() {
        http.stop(0);
    }

    /** The newest build above current, or null. */
    private String update(Map<String, String> query) throws IOException {
        List<Build> matching = matching(query);
        String current = query.getOrDefault("current", "");
        return matching.isEmpty() || compare(matching.get(0).version(), current) <= 0
                ? "{\"update\":null}" : "{\"update\":" + json(matching.get(0)) + "}";
    }

    private String versions(Map<String, String> query) throws IOException {
        List<Build> matching = matching(query);
        int limit = Integer.parseInt(query.getOrDefault("limit", "10"));
        List<String> out = new ArrayList<>();
        for (Build build : matching.subList(0, Math.min(limit, matching.size()))) out.add(json(build));
        return "{\"versions\":[" + String.join(",", out) + "]}";
    }

    /** The channel's builds for this side, loader and game version, newest first. */
    private List<Build> matching(Map<String, String> query) throws IOException {
        String channel = query.getOrDefault("channel", "release");
        Path jars = folder.resolve(channel);
        if (!channel.matches("[a-z0-9-]+") || !Files.isDirectory(jars)) return List.of();
        List<Build> builds = new ArrayList<>();
        try (Stream<Path> files = Files.list(jars)) {
            for (Path jar : files.toList()) {
                Matcher name = NAME.matcher(jar.getFileName().toString());
                if (!name.matches()) continue;
                Build build = new Build(channel, name.group(1), name.group(2), name.group(3), name.group(4), jar);
                String mc = query.get("mc");
                if (build.side().equals(query.get("side")) && build.loader().equals(query.get("loader"))
                        && (mc == null || build.minecraft() == null || build.minecraft().equals(mc))) {
                    builds.add(build);
                }
            }
        }
        builds.sort(Comparator.comparing(Build::version, ReleaseFeed::compare).reversed());
        return builds;
    }

    private String json(Build build) throws IOException {
        String file = build.jar().getFileName().toString();
        return "{\"version\":\"" + build.version() + "\",\"file\":\"" + file + "\",\"url\":\"" + endpoint()
                + "/artifacts/" + build.channel() + "/" + file + "\",\"sha256\":\"" + sha256(build.jar())
                + "\",\"size\":" + Files.size(build.jar()) + "}";
    }

    private void artifact(HttpExchange exchange) throws IOException {
        String[] parts = exchange.getRequestURI().getPath().split("/");
        Path jar = parts.length == 4 && parts[2].matches("[a-z0-9-]+") && NAME.matcher(parts[3]).matches()
                ? folder.resolve(parts[2]).resolve(parts[3]) : null;
        if (jar == null || !Files.isRegularFile(jar)) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.sendResponseHeaders(200, Files.size(jar));
        try (InputStream in = Files.newInputStream(jar); var out = exchange.getResponseBody()) {
            in.transferTo(out);
        }
    }

    private static void answer(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (var out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> out = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw == null) return out;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                out.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return out;
    }

    /** Versions compared number by number: 1.10.0 is above 1.9.2. */
    static int compare(String a, String b) {
        String[] left = a.split("[.-]");
        String[] right = b.split("[.-]");
        for (int i = 0; i < Math.max(left.length, right.length); i++) {
            String l = i < left.length ? left[i] : "0";
            String r = i < right.length ? right[i] : "0";
            int order = l.matches("\\d+") && r.matches("\\d+")
                    ? Long.compare(Long.parseLong(l), Long.parseLong(r)) : l.compareTo(r);
            if (order != 0) return order;
        }
        return 0;
    }

    private static String sha256(Path file) throws IOException {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(file)));
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }
}
