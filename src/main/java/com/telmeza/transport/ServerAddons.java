/*
 * Loads the server addons: each jar in the plugin's addons folder gets its own class loader, and
 * ServiceLoader finds the ServerAddon in it. A jar that holds none, or whose addon has a bad or
 * taken id, or that fails while loading, is reported once in problems() and left out.
 */
package com.telmeza.transport;

import com.telmeza.api.addon.ServerAddon;
import com.telmeza.text.Line;
import com.telmeza.text.Messages;

import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceConfigurationError;
import java.util.ServiceLoader;
import java.util.stream.Stream;

/** The addons loaded from one folder, in load order. */
public final class ServerAddons implements AutoCloseable {
    private final Path folder;
    private final Map<String, ServerAddon> addons = new LinkedHashMap<>();
    private final List<String> problems = new ArrayList<>();
    private final List<URLClassLoader> loaders = new ArrayList<>();

    private ServerAddons(Path folder) {
        this.folder = folder;
    }

    /** Loads every jar in folder, by file name; a missing folder is created and loads nothing. */
    public static ServerAddons load(Path folder) {
        ServerAddons loaded = new ServerAddons(folder);
        List<Path> jars;
        try {
            Files.createDirectories(folder);
            try (Stream<Path> files = Files.list(folder)) {
                jars = files.filter(file -> file.getFileName().toString().endsWith(".jar")).sorted().toList();
            }
        } catch (IOException e) {
            loaded.problems.add(folder + ": " + e.getMessage());
            return loaded;
        }
        jars.forEach(loaded::loadJar);
        return loaded;
    }

    private void loadJar(Path jar) {
        String file = jar.getFileName().toString();
        URLClassLoader loader = null;
        try {
            loader = new URLClassLoader(new URL[] {jar.toUri().toURL()}, ServerAddons.class.getClassLoader());
            // Only the providers this jar names count; the parent's class path may name others.
            URL services = loader.findResource("META-INF/services/" + ServerAddon.class.getName());
            List<String> named = List.of();
            if (services != null) {
                try (var in = services.openStream()) {
                    named = new String(in.readAllBytes(), StandardCharsets.UTF_8).lines()
                            .map(line -> line.replaceAll("#.*", "").trim()).filter(line -> !line.isEmpty()).toList();
                }
            }
            final List<String> own = named;
            ServerAddon found = ServiceLoader.load(ServerAddon.class, loader).stream()
                    .filter(provider -> own.contains(provider.type().getName()))
                    .map(ServiceLoader.Provider::get).findFirst().orElse(null);
            if (found == null) {
                problems.add(file + ": no addon in it");
            } else if (found.id() == null || !found.id().matches(AddonProtocol.ID_PATTERN)) {
                problems.add(file + ": '" + found.id() + "' is not an addon id (" + AddonProtocol.ID_PATTERN + ")");
            } else if (addons.containsKey(found.id())) {
                problems.add(file + ": the id '" + found.id() + "' is already taken");
            } else {
                addons.put(found.id(), found);
                loaders.add(loader);
                return;
            }
        } catch (Exception | LinkageError | ServiceConfigurationError e) {
            problems.add(file + ": " + e);
        }
        if (loader != null) {
            try {
                loader.close();
            } catch (IOException ignored) {
                // The jar stays open until the process ends; nothing else depends on it.
            }
        }
    }

    /** The detail line the help page shows for the addon command. */
    public static Line usage() {
        return Line.of(Messages.ADDONS_USAGE);
    }

    public Path folder() {
        return folder;
    }

    /** The loaded ids, in load order. */
    public List<String> ids() {
        return List.copyOf(addons.keySet());
    }

    public List<ServerAddon> addons() {
        return List.copyOf(addons.values());
    }

    /** The addon with this id, or null. */
    public ServerAddon addon(String id) {
        return id == null ? null : addons.get(id);
    }

    /** One line per jar that did not load. */
    public List<String> problems() {
        return List.copyOf(problems);
    }

    @Override
    public void close() {
        for (URLClassLoader loader : loaders) {
            try {
                loader.close();
            } catch (IOException ignored) {
                // Closing only releases the jar file.
            }
        }
        loaders.clear();
    }
}
