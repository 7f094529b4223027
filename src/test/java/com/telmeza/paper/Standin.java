package com.telmeza.paper;

import com.telmeza.shaded.java_websocket.client.WebSocketClient;
import com.telmeza.shaded.java_websocket.handshake.ServerHandshake;
import standin.paper.StandinServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import javax.tools.ToolProvider;

/** Test helper: the stand-in Paper server with the plugin from the test class path, as an owner runs it. */
final class Standin implements AutoCloseable {
    final Path folder;
    final int port;
    final StandinServer server;
    final List<String> output = new CopyOnWriteArrayList<>();

    /** Starts with the bundled config.yml, its port made free and extra lines appended. */
    Standin(Path folder, String extraConfig) throws Exception {
        this(folder, extraConfig, 0);
    }

    /** The same, with a game port when gamePort is not 0. */
    Standin(Path folder, String extraConfig, int gamePort) throws Exception {
        this.folder = folder;
        this.port = freePort();
        Path data = folder.resolve("plugins/TelmeZa");
        Files.createDirectories(data);
        String config = new String(getClass().getClassLoader().getResourceAsStream("config.yml").readAllBytes(),
                StandardCharsets.UTF_8).replace("port: 24455", "port: " + port).replace("\"0.0.0.0\"", "\"127.0.0.1\"")
                // The update check at start goes to a closed port of this machine, not the default feed.
                .replace("endpoint: \"\"", "endpoint: \"http://127.0.0.1:" + freePort() + "\"");
        if (!Files.exists(data.resolve("config.yml"))) Files.writeString(data.resolve("config.yml"), config + extraConfig);
        PrintStream lines = new PrintStream(new OutputStream() {
            private final ByteArrayOutputStream line = new ByteArrayOutputStream();

            @Override
            public synchronized void write(int b) {
                if (b != '\n') {
                    line.write(b);
                    return;
                }
                output.add(line.toString(StandardCharsets.UTF_8));
                line.reset();
            }
        }, true, StandardCharsets.UTF_8);
        server = new StandinServer(folder.resolve("plugins"), getClass().getClassLoader(),
                folder.resolve("plugins/telmeza-server.jar").toFile(), lines);
        if (gamePort != 0) server.bindGamePort("127.0.0.1", gamePort);
        server.start();
    }

    static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** Compiles examples/<name>.java against the test class path and jars its class with one more entry. */
    static void buildExample(String name, Path classes, Path jar, String entry, String text) throws Exception {
        int result = ToolProvider.getSystemJavaCompiler().run(null, null, null, "--release", "21",
                "-cp", System.getProperty("java.class.path"), "-d", classes.toString(),
                Path.of("..", "examples", name + ".java").toString());
        if (result != 0) throw new AssertionError("examples/" + name + ".java does not compile");
        Files.createDirectories(jar.getParent());
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar))) {
            out.putNextEntry(new JarEntry("example/" + name + ".class"));
            out.write(Files.readAllBytes(classes.resolve("example/" + name + ".class")));
            out.putNextEntry(new JarEntry(entry));
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    void run(String line) throws Exception {
        server.execute(line);
    }

    /** Waits for a printed line that matches, and returns it. */
    String await(Predicate<String> wanted) throws InterruptedException {
        return await(0, wanted);
    }

    /** Waits for a line printed at index from or later that matches. */
    String await(int from, Predicate<String> wanted) throws InterruptedException {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        while (System.nanoTime() < end) {
            for (int i = from; i < output.size(); i++) {
                if (wanted.test(output.get(i))) return output.get(i);
            }
            Thread.sleep(20);
        }
        throw new AssertionError("never printed; output was:\n" + String.join("\n", output));
    }

    String await(String contained) throws InterruptedException {
        return await(line -> line.contains(contained));
    }

    /** The id the stand-in server gives a player of this name. */
    static UUID id(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    /** A player joins, their client announces itself, and the handshake answer is decoded: {url, token}. */
    String[] joinWithClient(String name, String world, int x) throws Exception {
        run("join " + name + " " + world + " " + x + " 64 0");
        return handshake(name);
    }

    /** An online player's client announces itself; the handshake answer decoded: {url, token}. */
    String[] handshake(String name) throws Exception {
        int before = output.size();
        run("send " + name + " " + TelmeZaPlugin.HELLO_CHANNEL);
        String line = await(before, l -> l.startsWith("[" + name + "] plugin message " + TelmeZaPlugin.HANDSHAKE_CHANNEL));
        var in = new DataInputStream(new java.io.ByteArrayInputStream(Base64.getDecoder().decode(line.substring(line.lastIndexOf(' ') + 1))));
        String url = new String(in.readNBytes(in.readUnsignedShort()), StandardCharsets.UTF_8);
        String token = new String(in.readNBytes(in.readUnsignedShort()), StandardCharsets.UTF_8);
        return new String[] {url, token};
    }

    /** A player joins and their voice client connects with the token, once the listener has taken it. */
    Client connected(String name, String world, int x) throws Exception {
        return connected(name, world, x, Map.of());
    }

    /** The same, with more handshake headers. */
    Client connected(String name, String world, int x, Map<String, String> headers) throws Exception {
        String[] answer = joinWithClient(name, world, x);
        int before = output.size();
        Client client = Client.connect(new Client("ws://127.0.0.1:" + port, answer[1], headers));
        await(before, line -> line.contains("Voice client connected: " + id(name)));
        return client;
    }

    @Override
    public void close() throws Exception {
        server.stop();
    }

    /** A voice client: status, audio v2 and spatial, as the client mod connects. */
    static final class Client extends WebSocketClient {
        final BlockingQueue<String> texts = new LinkedBlockingQueue<>();
        final BlockingQueue<ByteBuffer> frames = new LinkedBlockingQueue<>();
        final CompletableFuture<Integer> closed = new CompletableFuture<>();

        Client(String url, String token) {
            this(url, token, Map.of());
        }

        /** With more handshake headers, such as soundboard or groups. */
        Client(String url, String token, Map<String, String> more) {
            super(URI.create(url + "/?token=" + token), headers(more));
        }

        private static Map<String, String> headers(Map<String, String> more) {
            Map<String, String> all = new java.util.HashMap<>(Map.of("X-TelmeZa-Status", "1", "X-TelmeZa-Audio", "2",
                    "X-TelmeZa-Spatial", "1"));
            all.putAll(more);
            return all;
        }

        static Client connect(String url, String token) throws InterruptedException {
            return connect(new Client(url, token));
        }

        static Client connect(Client client) throws InterruptedException {
            String url = client.getURI().toString();
            if (!client.connectBlocking(5, TimeUnit.SECONDS)) throw new AssertionError("could not connect to " + url);
            return client;
        }

        /** Waits for a text frame that matches. */
        String text(Predicate<String> wanted) throws InterruptedException {
            long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
            for (String text; (text = texts.poll(Math.max(1, end - System.nanoTime()), TimeUnit.NANOSECONDS)) != null; ) {
                if (wanted.test(text)) return text;
            }
            throw new AssertionError("no such text frame");
        }

        /** One microphone frame: stream, sequence, then the Opus payload. */
        void speak(long stream, long sequence, byte[] opus) {
            send(ByteBuffer.allocate(16 + opus.length).putLong(stream).putLong(sequence).put(opus).flip());
        }

        @Override
        public void onOpen(ServerHandshake handshake) {
        }

        @Override
        public void onMessage(String message) {
            texts.add(message);
        }

        @Override
        public void onMessage(ByteBuffer bytes) {
            frames.add(bytes);
        }

        @Override
        public void onClose(int code, String reason, boolean remote) {
            closed.complete(code);
        }

        @Override
        public void onError(Exception ex) {
        }
    }
}
