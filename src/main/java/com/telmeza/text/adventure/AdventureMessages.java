/*
 * Turns Line objects into Adventure components by looking up the message's MiniMessage template in
 * the current MessageSettings and binding one tag resolver per argument. render is the core path.
 * It chooses how each argument is inserted: as a nested line, styled external text, pre-parsed
 * trusted markup, translated legacy colors or literal text. It then deserializes the template once
 * with all resolvers, and plain builds on it. The settings field is the only mutable state, and
 * apply may replace it from another thread.
 */
package com.telmeza.text.adventure;

import com.telmeza.text.LegacyColors;
import com.telmeza.text.Line;
import com.telmeza.text.MessageSettings;
import com.telmeza.text.Messages;
import com.telmeza.text.Placement;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.Tag;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

/**
 * Renders {@link Line}s with the current {@link MessageSettings}: each message resolves to its
 * MiniMessage template, {@code <prefix>} to the configured prefix, and message arguments fill
 * placeholders. The settings can be swapped at runtime.
 */
public final class AdventureMessages {

    private static final MiniMessage MINI = MiniMessage.miniMessage();

    /**
     * Volatile, so a swap through apply is seen by rendering threads without locking. Null is
     * never stored, because both writers fall back to DEFAULTS.
     */
    private volatile MessageSettings settings;

    public AdventureMessages(MessageSettings settings) {
        this.settings = settings == null ? MessageSettings.DEFAULTS : settings;
    }

    public void apply(MessageSettings next) {
        this.settings = next == null ? MessageSettings.DEFAULTS : next;
    }

    public MessageSettings settings() {
        return settings;
    }

    /** Where this line is shown. */
    public Placement placement(Line line) {
        return settings.placement(line.message());
    }

    /**
     * Render one line as a component using the template of its message. An empty template
     * renders as an empty component.
     */
    public Component render(Line line) {
        // The field is read once, so the template and the prefix of one render come from the same
        // settings even if apply runs meanwhile.
        MessageSettings current = settings;
        String template = current.template(line.message());
        if (template.isEmpty()) {
            return Component.empty();
        }
        List<TagResolver> resolvers = new ArrayList<>(line.args().size() + 1);
        // An argument named prefix takes precedence: the default prefix resolver is added only
        // when the line does not supply its own.
        if (!line.args().containsKey("prefix")) {
            resolvers.add(Placeholder.component(
                    "prefix", MINI.deserialize(current.template(Messages.PREFIX))));
        }
        for (Map.Entry<String, Object> arg : line.args().entrySet()) {
            Object value = arg.getValue();
            // Nested lines are rendered recursively and inserted as finished components, so their
            // markup never mixes with this template's parsing.
            if (value instanceof Line nested) {
                resolvers.add(Placeholder.component(arg.getKey(), render(nested)));
            } else if (line.message() == Messages.TEXT
                    && arg.getKey().equals("text") && value instanceof String text) {
                // plain external text gets light styling: headers, usage lines and clickable URLs
                resolvers.add(Placeholder.component("text", TextStyle.style(text)));
            } else if (value instanceof Line.Trusted trusted) {
                // trusted text is parsed as MiniMessage together with the template
                resolvers.add(TagResolver.resolver(arg.getKey(), Tag.preProcessParsed(trusted.text())));
            } else if (value instanceof Line.Markup markup) {
                // legacy-formatted text (&a colors) is translated to MiniMessage first
                resolvers.add(Placeholder.component(
                        arg.getKey(), MINI.deserialize(LegacyColors.toMiniMessage(markup.text()))));
            } else {
                // unparsed: any tags in plain values are inserted as literal text
                resolvers.add(Placeholder.unparsed(arg.getKey(), String.valueOf(value)));
            }
        }
        // All resolvers are combined into one, so each tag in the template, such as <prefix> or
        // <name>, is replaced by the resolver registered under that key.
        return MINI.deserialize(template, TagResolver.resolver(resolvers));
    }

    /** Render to plain text. */
    public String plain(Line line) {
        return PlainTextComponentSerializer.plainText().serialize(render(line));
    }
}
