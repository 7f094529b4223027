/*
 * /ssvc-server update [confirm|list] against the release feed, and the notice an admin gets on
 * join once a newer build is known. Feed calls run off the main thread; replies come back on it.
 */
package com.telmeza.paper;

import com.telmeza.text.Line;
import com.telmeza.text.Messages;
import com.telmeza.update.UpdateApplier;
import com.telmeza.update.UpdateBuild;
import com.telmeza.update.UpdateService;
import com.telmeza.update.UpdateSettings;
import org.bukkit.entity.Player;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

final class PaperUpdates {
    static final String NODE = "telmeza.updates";
    private static final String SIDE = "server";
    private static final String LOADER = "paper";

    private final TelmeZaPlugin plugin;
    /** The newer build the last check found, or null. */
    private volatile UpdateBuild known;
    /** What the last check said, for status. */
    private volatile String lastResult;

    PaperUpdates(TelmeZaPlugin plugin) {
        this.plugin = plugin;
    }

    private String current() {
        return plugin.getDescription().getVersion();
    }

    private UpdateService service(UpdateSettings settings) {
        return new UpdateService(settings, "TelmeZa/" + current() + " (" + SIDE + "; " + LOADER + ")");
    }

    /** Runs one update subcommand; its replies go to reply, some of them later on the main thread. */
    void run(String[] args, String label, boolean permitted, UpdateSettings settings, Consumer<Line> reply) {
        if (!permitted) {
            reply.accept(Line.of(Messages.NO_PERMISSION_UPDATES).with("node", NODE));
            return;
        }
        if (!settings.enabled()) {
            reply.accept(Line.of(Messages.UPDATES_DISABLED).with("file", TelmeZaPlugin.CONFIG_FILE));
            return;
        }
        String mc = plugin.getServer().getMinecraftVersion();
        UpdateService service = service(settings);
        String sub = args.length == 0 ? "" : args[0].toLowerCase(java.util.Locale.ROOT);
        if (args.length > 1 || !List.of("", "list", "confirm").contains(sub)) {
            reply.accept(Line.of(Messages.UPDATES_USAGE));
            return;
        }
        reply.accept(sub.equals("confirm") ? Line.of(Messages.UPDATES_DOWNLOADING)
                : Line.of(Messages.UPDATES_CHECKING).with("channel", settings.channel()));
        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
            List<String> lines = new ArrayList<>();
            try {
                switch (sub) {
                    case "list" -> {
                        List<UpdateBuild> builds = service.versions(SIDE, LOADER, mc, 10);
                        lines.add(builds.isEmpty() ? "No builds on channel " + settings.channel() + "."
                                : "Builds on channel " + settings.channel() + ": "
                                + String.join(", ", builds.stream().map(UpdateBuild::version).toList()));
                    }
                    case "confirm" -> {
                        UpdateBuild build = found(service.check(SIDE, LOADER, mc, current()).orElse(null), settings);
                        if (build == null) {
                            lines.add("No newer build to download; " + current() + " is the newest.");
                        } else {
                            Path folder = plugin.getServer().getUpdateFolderFile().toPath();
                            Path downloaded = service.download(build, folder, SIDE, LOADER, mc);
                            Path staged = UpdateApplier.stage(downloaded, folder, plugin.jarName());
                            lines.add("Downloaded " + build.file() + " (" + build.version() + ", SHA-256 checked) to "
                                    + staged + "; it is installed at the next server start.");
                        }
                    }
                    default -> {
                        UpdateBuild build = found(service.check(SIDE, LOADER, mc, current()).orElse(null), settings);
                        lines.add(build == null ? "TelmeZa " + current() + " is the newest build on channel " + settings.channel() + "."
                                : "TelmeZa " + build.version() + " is available (this is " + current() + "). Run /" + label
                                + " update confirm to download it.");
                    }
                }
            } catch (Exception e) {
                if (e instanceof InterruptedException) Thread.currentThread().interrupt();
                lines.add("Update " + (sub.equals("confirm") ? "download" : "check") + " failed: " + e.getMessage());
            }
            plugin.onMain(() -> lines.forEach(line -> reply.accept(Line.of(Messages.UPDATES_NOTICE).with("text", line))));
        });
    }

    /** Remembers what a check found, for status and the join notice. */
    private UpdateBuild found(UpdateBuild build, UpdateSettings settings) {
        known = build;
        lastResult = build == null ? "up to date on channel " + settings.channel() : build.version() + " is available";
        return build;
    }

    /** The rows status shows. */
    List<String> statusLines(UpdateSettings settings) {
        if (settings == null || !settings.enabled()) return List.of("  Updates: off");
        return List.of("  Updates: " + (lastResult == null ? "not checked yet" : lastResult));
    }

    /** Tells an admin who joins of a newer build, when notify-admins is on. */
    void joined(Player player, UpdateSettings settings) {
        UpdateBuild build = known;
        if (build != null && settings != null && settings.enabled() && settings.notifyAdmins() && player.hasPermission(NODE)) {
            plugin.deliver(player, Line.of(Messages.UPDATES_NOTICE).with("text", "TelmeZa " + build.version()
                    + " is available (this is " + current() + "). Run /ssvc-server update confirm to download it."));
        }
    }
}
