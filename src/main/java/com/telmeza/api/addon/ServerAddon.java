/*
 * What a server addon jar provides: one class implementing this, named in
 * META-INF/services/com.telmeza.api.addon.ServerAddon, with a public no-argument constructor.
 */
package com.telmeza.api.addon;

import java.util.List;

/** A server addon, loaded from the plugin's addons folder. */
public interface ServerAddon {
    /** Its id: lower-case letters, digits, _ and -, at most 64 characters. */
    String id();

    String name();

    String version();

    /** One line on what it does, or null. */
    default String description() {
        return null;
    }

    /**
     * Runs /ssvc-server addon &lt;id&gt; with these arguments, or a root command of its own.
     *
     * @param screens the cinema screens the addon drives
     * @return the lines to answer with, each shown as plain text, tags included; null when the addon takes no commands
     * @throws Exception when the command fails; its message is shown to the sender
     */
    default List<String> command(ScreenDirector screens, List<String> arguments) throws Exception {
        return null;
    }
}
