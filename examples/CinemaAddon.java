/*
 * Example server addon: one cinema screen that /ssvc-server addon cinema (or /cinema, with
 * addons.root-commands.enabled) plays, pauses and seeks. Build it into a jar for the addons folder:
 *
 *   javac --release 21 -cp plugin/target/classes -d /tmp/cinema examples/CinemaAddon.java
 *   mkdir -p /tmp/cinema/META-INF/services
 *   echo example.CinemaAddon > /tmp/cinema/META-INF/services/com.telmeza.api.addon.ServerAddon
 *   jar cf run/plugins/TelmeZa/addons/cinema.jar -C /tmp/cinema .
 */
package example;

import com.telmeza.api.addon.ScreenDirector;
import com.telmeza.api.addon.ScreenState;
import com.telmeza.api.addon.ServerAddon;
import com.telmeza.api.addon.ServerScreen;

import java.util.List;

public final class CinemaAddon implements ServerAddon {
    private static final String SCREEN = "hall";

    @Override
    public String id() {
        return "cinema";
    }

    @Override
    public String name() {
        return "Cinema";
    }

    @Override
    public String version() {
        return "1.0";
    }

    @Override
    public String description() {
        return "One screen in the spawn hall: play, pause, seek.";
    }

    @Override
    public List<String> command(ScreenDirector screens, List<String> arguments) {
        if (!screens.has(SCREEN)) {
            // An 8 by 4.5 block screen facing south, 1280x720, with one speaker below it.
            screens.define(new ServerScreen(SCREEN, "world", 0, 70, 10, ServerScreen.Facing.SOUTH, 8, 4.5,
                    null, false, false, false, 0, 1280, 720,
                    List.of(new ServerScreen.Speaker(0, 67, 10, ServerScreen.Facing.SOUTH, 48))));
        }
        String verb = arguments.isEmpty() ? "status" : arguments.get(0);
        return switch (verb) {
            case "play" -> {
                if (arguments.size() < 2) throw new IllegalArgumentException("play <url> [seconds]");
                double at = arguments.size() > 2 ? Double.parseDouble(arguments.get(2)) : 0;
                yield List.of(screens.play(SCREEN, arguments.get(1), at) ? "Playing " + arguments.get(1) : "Nothing to play");
            }
            case "pause" -> List.of(screens.pause(SCREEN) ? "Paused" : "No such screen");
            case "seek" -> {
                if (arguments.size() < 2) throw new IllegalArgumentException("seek <seconds>");
                yield List.of(screens.seek(SCREEN, Double.parseDouble(arguments.get(1))) ? "Moved to " + arguments.get(1) + " s" : "Cannot seek");
            }
            case "status" -> {
                ScreenState state = screens.state(SCREEN);
                yield List.of(SCREEN + ": " + (state.source() == null ? "empty"
                        : (state.playing() ? "playing " : "paused at ") + state.source() + " at " + Math.round(state.positionSeconds()) + " s"));
            }
            default -> throw new IllegalArgumentException("play <url> [seconds] | pause | seek <seconds> | status");
        };
    }
}
