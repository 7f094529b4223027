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
import java.util.Locale;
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
    /** The version update confirm staged, which is no longer offered. */
    private volatile String staged;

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
        String sub = args.length == 0 ? "" : args[0].toLowerCase(Locale.ROOT);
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
                            Path stagedJar = UpdateApplier.stage(downloaded, folder, plugin.jarName());
                            staged = build.version();
                            found(build, settings);
                            lines.add("Downloaded " + build.file() + " (" + build.version() + ", SHA-256 checked) to "
                                    + stagedJar + "; it is installed at the next server start.");
                        }
                    }
                    default -> {
                        UpdateBuild build = found(service.check(SIDE, LOADER, mc, current()).orElse(null), settings);
                        lines.add(build == null ? "TelmeZa " + current() + " is the newest build on channel " + settings.channel() + "."
                                : build.version().equals(staged) ? "TelmeZa " + build.version() + " is downloaded; it is installed at the next server start."
                                : "TelmeZa " + build.version() + " is available (this is " + current() + "). Run /" + label
                                + " update confirm to download it.");
                    }
                }
            } catch (Exception e) {
                lines.add("Update " + (sub.equals("confirm") ? "download" : "check") + " failed: " + failed(e, sub.isEmpty()));
            }
            plugin.onMain(() -> lines.forEach(line -> reply.accept(Line.of(Messages.UPDATES_NOTICE).with("text", line))));
        });
    }

    /** The check at enable, off the main thread, so admins who join are told of a newer build. */
    void checkOnEnable(UpdateSettings settings) {
        if (!settings.enabled() || !settings.notifyAdmins()) return;
        String mc = plugin.getServer().getMinecraftVersion();
        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                found(service(settings).check(SIDE, LOADER, mc, current()).orElse(null), settings);
            } catch (Exception e) {
                failed(e, true);
            }
        });
    }

    /** Why a feed call failed; a failed check is kept for status. */
    private String failed(Exception e, boolean check) {
        if (e instanceof InterruptedException) Thread.currentThread().interrupt();
        // A connect failure may carry no message; its own description says why then.
        String why = e.getMessage() == null ? e.toString() : e.getMessage();
        if (check) lastResult = "check failed: " + why;
        return why;
    }

    /** Remembers what a check found, for status and the join notice; a staged build is not offered. */
    private UpdateBuild found(UpdateBuild build, UpdateSettings settings) {
        boolean offered = build != null && !build.version().equals(staged);
        known = offered ? build : null;
        lastResult = build == null ? "up to date on channel " + settings.channel()
                : offered ? build.version() + " is available" : build.version() + " is staged for the next server start";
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
