/*
 * Example: another plugin subscribing to TelmeZa's microphone tap for PCM and printing what it
 * gets. Needs microphone-tap.enabled: true in TelmeZa's config.yml, and speakers holding
 * telmeza.bridge. Build it into a plugin jar for the server's plugins folder:
 *
 *   javac --release 21 -cp plugin/target/classes:stubs/target/classes -d /tmp/tap examples/MicrophoneTapExample.java
 *   printf 'name: MicrophoneTapExample\nversion: 1.0\nmain: example.MicrophoneTapExample\ndepend: [TelmeZa]\n' > /tmp/tap/plugin.yml
 *   jar cf run/plugins/microphone-tap-example.jar -C /tmp/tap .
 */
package example;

import com.telmeza.api.MicrophoneAudio;
import com.telmeza.api.MicrophoneTap;
import com.telmeza.api.MicrophoneTapHandle;
import com.telmeza.paper.TelmeZaPlugin;
import org.bukkit.plugin.java.JavaPlugin;

import java.util.UUID;

public final class MicrophoneTapExample extends JavaPlugin implements MicrophoneTap {
    private MicrophoneTapHandle handle;

    @Override
    public void onEnable() {
        TelmeZaPlugin telmeza = (TelmeZaPlugin) getServer().getPluginManager().getPlugin("TelmeZa");
        try {
            handle = telmeza.microphoneTaps().subscribe(getName(), Format.PCM, this);
        } catch (IllegalStateException off) {
            // Taps are off in TelmeZa's config.yml, or all subscriptions are taken.
            getLogger().warning(off.getMessage());
        }
    }

    @Override
    public void onDisable() {
        if (handle != null) handle.close();
    }

    @Override
    public void onAudio(MicrophoneAudio audio) {
        // Called on a voice thread: keep it short, hand heavy work elsewhere.
        int peak = 0;
        if (audio.pcm() != null) {
            for (short sample : audio.pcm()) peak = Math.max(peak, Math.abs(sample));
        }
        getLogger().info(audio.speaker() + " stream " + audio.stream() + " #" + audio.sequence()
                + (audio.startOfStream() ? " (start)" : "") + ": " + audio.opus().length + " bytes of Opus, "
                + (audio.pcm() == null ? "no PCM" : audio.pcm().length + " samples, peak " + peak));
    }

    @Override
    public void onSpeakerGone(UUID speaker) {
        getLogger().info(speaker + " stopped speaking");
    }
}
