/*
 * Tests small helpers through the code that uses them: settings read from YAML with built-in
 * defaults, an in-place settings edit, YamlPatch additions, ampersand colour codes in messages,
 * the TrafficMeter average and size text, and loading addons from jars built on the fly. view
 * wraps the parsed YAML in a ConfigView with defaults for port and hearing-range, so a read of a
 * missing key falls back to those. The jar helper copies a class file from the test class path
 * into a new jar, optionally adding the service entry that ServerAddons.load looks for.
 */
package com.telmeza.transport;

import com.telmeza.api.addon.ServerAddon;
import com.telmeza.text.Line;
import com.telmeza.text.MessageSettings;
import com.telmeza.text.Messages;
import com.telmeza.text.adventure.AdventureMessages;
import net.kyori.adventure.text.format.NamedTextColor;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.yaml.snakeyaml.Yaml;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import static org.junit.jupiter.api.Assertions.*;

/** The helpers through their callers: settings, the settings edit, & colours, traffic, addons. */
class HelpersTest {
    private static ConfigView view(String yaml) {
        return new ConfigView(new Yaml().load(yaml), Map.of("port", 24455, "hearing-range", 48));
    }

    @Test
    void settingsReadDerivedAndExplicitFadeAndRefuseWrongTypes() {
        // With hearing-range 40 and no fade-start-distance, the fade start is derived as 28 (0.7 ×
        // 40); an explicit value of 10 is used as written.
        VoiceServerSettings derived = VoiceServerSettings.read(view("hearing-range: 40\n"));
        assertEquals(28.0, derived.routing().fadeStartDistance(), 1e-9);
        assertEquals(24455, derived.port());
        assertEquals(10.0, VoiceServerSettings.read(view("hearing-range: 40\nfade-start-distance: 10\n"))
                .routing().fadeStartDistance(), 1e-9);
        // A port that is not an integer fails with a message naming the key.
        var wrong = assertThrows(IllegalArgumentException.class, () -> VoiceServerSettings.read(view("port: abc\n")));
        assertEquals("port must be an integer", wrong.getMessage());
    }

    @Test
    void settingsEditIsWrittenInPlaceAndReadsBack() {
        // The text has a comment line and a trailing comment, so the assertion on the edited start
        // shows that both survive and only the hearing-range value changes.
        String text = "# voice\nport: 24455 # the port\nhearing-range: 48\ngroups:\n  enabled: false\n";
        ConfigView config = view(text);
        // The words set, range and 30 parse into a Change, which the cast requires; the short name
        // range edits hearing-range.
        var request = (ServerSettingsEditor.Request.Change) ServerSettingsEditor.request(List.of("set", "range", "30"), "ssvc-server");
        var edit = ServerSettingsEditor.Edit.of(text, config, request);
        assertTrue(edit.text().startsWith("# voice\nport: 24455 # the port\nhearing-range: 30"));
        assertEquals(30.0, VoiceServerSettings.read(view(edit.text())).routing().hearingRange(), 1e-9);
        // YamlPatch.set adds a key under the existing groups section while groups.enabled stays
        // false, and it builds the whole voice-ranges.whisper path when none of it exists.
        String added = YamlPatch.set(edit.text(), "groups.max-members", "4");
        assertEquals(4, view(added).getInt("groups.max-members", 0));
        assertFalse(view(added).getBoolean("groups.enabled", true));
        String fresh = YamlPatch.set(added, "voice-ranges.whisper.range", "4");
        assertEquals(4, view(fresh).getInt("voice-ranges.whisper.range", 0));
    }

    @Test
    void ampersandCodesInMessagesRender() {
        // The messages override the prefix and give the header &a and &l codes; no problems are
        // reported, the plain text drops the codes, and the component carries green.
        var settings = MessageSettings.read(new Yaml().load("messages:\n  prefix: ''\n  settings.header: '&aSettings &l<file>'\n"));
        assertEquals(List.of(), settings.problems());
        var rendered = new AdventureMessages(settings).render(
                Line.of(Messages.SETTINGS_HEADER).with("file", "config.yml"));
        assertEquals("Settings config.yml", net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer
                .plainText().serialize(rendered));
        assertTrue(rendered.toString().contains(NamedTextColor.GREEN.toString()));
    }

    @Test
    void settingsHeaderNamesTheFile() {
        // On an empty config, the first listed line is the header, whose plain text ends with the
        // file name passed in.
        var lines = ServerSettingsEditor.list(view(""), "ssvc-server", "config.yml");
        assertTrue(new AdventureMessages(MessageSettings.DEFAULTS).plain(lines.get(0)).endsWith("Settings (config.yml)"));
    }

    @Test
    void trafficIsAveragedOverTheWindow() {
        TrafficMeter meter = new TrafficMeter();
        assertArrayEquals(new long[] {0, 0}, meter.perSecond());
        // One sample per second for 21 seconds: the first counter grows by 2048 each second, and
        // the second grows by 100 until second 10 and by 1100 each second from then on. An average
        // of exactly 1100 shows that the window covers at most the last ten seconds.
        for (int second = 0; second <= 20; second++) {
            meter.sample(second * 1_000_000_000L, second * 2048L, second * 100L + (second > 10 ? 1000L * (second - 10) : 0));
        }
        assertArrayEquals(new long[] {2048, 1100}, meter.perSecond());
        // 512 stays in bytes, and 1536 / 1024 gives 1.5 KiB.
        assertEquals("512 B", TrafficMeter.bytes(512));
        assertEquals("1.5 KiB", TrafficMeter.bytes(1536));
    }

    /** A jar with one class file and, when service is set, a services entry naming it. */
    static void jar(Path jar, Class<?> type, boolean service) throws Exception {
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar))) {
            // The class name's dots become slashes to form the entry path, and the bytes are read
            // back through the class's own loader.
            String name = type.getName().replace('.', '/') + ".class";
            out.putNextEntry(new JarEntry(name));
            try (var in = type.getClassLoader().getResourceAsStream(name)) {
                in.transferTo(out);
            }
            if (service) {
                // A file under META-INF/services named after ServerAddon and listing the class is
                // the layout java.util.ServiceLoader discovers.
                out.putNextEntry(new JarEntry("META-INF/services/" + ServerAddon.class.getName()));
                out.write(type.getName().getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    /**
     * Public and final with an implicit public no-argument constructor so that it can be
     * instantiated from the jar; it only answers id, name and version.
     */
    public static final class EchoAddon implements ServerAddon {
        public String id() { return "echo"; }
        public String name() { return "Echo"; }
        public String version() { return "1.0"; }
    }

    @Test
    void addonsLoadFromJarsAndEmptyJarsAreReported(@TempDir Path dir) throws Exception {
        // a-echo.jar holds an addon, b-empty.jar holds a class with no service entry, and
        // notes.txt is not a jar; only b-empty.jar is reported, and echo is the only id.
        jar(dir.resolve("a-echo.jar"), EchoAddon.class, true);
        jar(dir.resolve("b-empty.jar"), HelpersTest.class, false);
        try (OutputStream junk = Files.newOutputStream(dir.resolve("notes.txt"))) {
            junk.write(1);
        }
        try (ServerAddons addons = ServerAddons.load(dir)) {
            assertEquals(List.of("echo"), addons.ids());
            assertEquals(List.of("b-empty.jar: no addon in it"), addons.problems());
        }
    }
}
