/*
 * Example: another plugin subscribing to TelmeZa's microphone tap for PCM and printing what it
 * gets. Needs microphone-tap.enabled: true in TelmeZa's config.yml, and speakers holding
 * telmeza.bridge. Call start from that plugin's onEnable (it depends on TelmeZa in its plugin.yml).
 */
import com.telmeza.api.MicrophoneAudio;
import com.telmeza.api.MicrophoneTap;
import com.telmeza.api.MicrophoneTapHandle;
import com.telmeza.paper.TelmeZaPlugin;
import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

import java.util.UUID;

public final class MicrophoneTapExample implements MicrophoneTap {
    private final Plugin owner;

    private MicrophoneTapExample(Plugin owner) {
        this.owner = owner;
    }

    /** Subscribes; close the handle in onDisable. */
    public static MicrophoneTapHandle start(Plugin owner) {
        TelmeZaPlugin telmeza = (TelmeZaPlugin) Bukkit.getPluginManager().getPlugin("TelmeZa");
        return telmeza.microphoneTaps().subscribe(owner.getName(), Format.PCM, new MicrophoneTapExample(owner));
    }

    @Override
    public void onAudio(MicrophoneAudio audio) {
        // Called on a voice thread: keep it short, hand heavy work elsewhere.
        int peak = 0;
        if (audio.pcm() != null) {
            for (short sample : audio.pcm()) peak = Math.max(peak, Math.abs(sample));
        }
        owner.getLogger().info(audio.speaker() + " stream " + audio.stream() + " #" + audio.sequence()
                + (audio.startOfStream() ? " (start)" : "") + ": " + audio.opus().length + " bytes of Opus, "
                + (audio.pcm() == null ? "no PCM" : audio.pcm().length + " samples, peak " + peak));
    }

    @Override
    public void onSpeakerGone(UUID speaker) {
        owner.getLogger().info(speaker + " stopped speaking");
    }
}
