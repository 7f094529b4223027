/*
 * Keeps at most one mute per player in a concurrent map, plus an everyone-mute flag, and decides
 * whether a speaker's audio may be passed on. Every change runs in a synchronized method that
 * bumps the revision counter and then calls save, which rewrites the whole list through a
 * temporary file once persistTo has named one. Lookups use the map without the lock and clear an
 * expired mute when they meet it, bumping the revision without writing, so the file can hold
 * expired lines until load drops them. When the file exists, persistTo replaces the in-memory list
 * with its contents, so it belongs before any mute is made.
 */
package com.telmeza.transport;

import com.telmeza.api.VoiceMuteInfo;
import com.telmeza.text.Line;
import com.telmeza.text.Messages;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

/**
 * Who may not speak on the TelmeZa voice tool.
 *
 * <p>The tool carries speech, so muting a player means refusing to send their audio on.
 * Mutes may be timed or permanent, and can be persisted to a file with {@link #persistTo}.
 */
public final class VoiceMutes {

    public enum Result {
        /** Done. */
        OK,
        /** Already muted. */
        ALREADY_MUTED,
        /** Was not muted. */
        NOT_MUTED,
        /** The player cannot be muted. */
        EXEMPT,
        /** The reason is malformed (too long, or control characters). */
        INVALID_REASON;

        public boolean ok() { return this == OK; }
    }

    /**
     * Longest reason kept. A reason is read back to server operators and to the player, so it
     * is bounded rather than trusted.
     */
    public static final int MAX_REASON_LENGTH = 200;

    private static final String FILE_HEADER = "SSVC_MUTES_V1";

    private final Map<UUID, VoiceMuteInfo> mutes = new ConcurrentHashMap<>();
    /** Everyone muted at once, except those exempt from it. */
    private volatile boolean everyone;
    /**
     * Bumped on every change, including lazy expiry and load, and never reset, so a caller can
     * compare two readings to see whether anything changed.
     */
    private final AtomicLong revision = new AtomicLong();
    /** Where the list is persisted, if anywhere (null: in memory only). */
    private volatile Path file;
    private volatile Consumer<String> onError = m -> { };

    /**
     * Whether this player's audio may not be passed on.
     *
     * @param everyoneExempt whether the everyone-mute spares this player.
     */
    public boolean silenced(UUID speaker, boolean everyoneExempt) {
        if (speaker == null) return false;
        // A personal mute applies whatever everyoneExempt says; the lookup also clears one that
        // has expired.
        if (isMuted(speaker)) return true;
        // Without a mute of their own, only the everyone-mute silences the player.
        return everyone && !everyoneExempt;
    }

    public boolean isMuted(UUID player) {
        return mute(player) != null;
    }

    /** The active mute on a player, or {@code null}; an expired one is cleared as it is seen. */
    public VoiceMuteInfo mute(UUID player) {
        if (player == null) return null;
        var mute = mutes.get(player);
        if (mute == null) return null;
        if (!mute.expiredAt(System.currentTimeMillis())) return mute;
        // Two-argument remove deletes only if the map still holds this same entry, so a fresh mute
        // put by another thread between get and remove survives, and the revision moves only when
        // this call did the removing.
        if (mutes.remove(player, mute)) revision.incrementAndGet();
        return null;
    }

    public boolean isEveryoneMuted() {
        return everyone;
    }

    /** @return true if this changed anything. */
    public synchronized boolean setEveryoneMuted(boolean muted) {
        if (everyone == muted) return false;
        everyone = muted;
        revision.incrementAndGet();
        save();
        return true;
    }

    /**
     * Mutes a player, or replaces the mute already held.
     *
     * @param duration milliseconds, or {@code <= 0} for a mute with no end.
     * @param exempt   muting this player is not permitted; denied here rather than by each caller,
     *                 so the check cannot be forgotten.
     */
    public synchronized Result mute(UUID player, String playerName, long duration, String reason,
                                    String moderator, boolean exempt) {
        if (player == null) return Result.NOT_MUTED;
        // Checked before the reason, so an exempt player gets EXEMPT even when the reason is also
        // bad.
        if (exempt) return Result.EXEMPT;
        String cleanReason = clean(reason);
        // A reason that does not survive cleaning was given and must be rejected, not recorded as
        // none at all, or the operator would believe they gave a reason.
        if (reason != null && !reason.isBlank() && cleanReason == null) return Result.INVALID_REASON;
        long now = System.currentTimeMillis();
        // until is an absolute time, 0 for no end; for example 60_000 at now = 1_000 gives 61_000.
        long until = duration <= 0 ? 0L : now + duration;
        // Looked up through mute(UUID), so an expired entry does not count as in force.
        var was = mute(player);
        // The same mute issued again, ending within a second of the one in force, is not renewed.
        if (was != null && was.permanent() == (until == 0L)
                && Objects.equals(was.reason(), cleanReason)
                && Math.abs(was.expiresAtMillis() - until) < 1000L) {
            // For example, the same 10-minute mute with the same reason reissued half a second
            // later ends 500 ms apart and is refused; two seconds later it is replaced, restarting
            // the clock. A different reason or kind always replaces; the moderator is not compared.
            return Result.ALREADY_MUTED;
        }
        // issuedAt becomes now, so a replaced mute also moves in snapshot order; name and
        // moderator go through the same cleaning and become null if they fail it.
        mutes.put(player, new VoiceMuteInfo(player, clean(playerName), now, until, cleanReason,
            clean(moderator)));
        revision.incrementAndGet();
        save();
        return Result.OK;
    }

    public synchronized Result unmute(UUID player) {
        // remove returns null when the player had no entry in the map.
        if (player == null || mutes.remove(player) == null) return Result.NOT_MUTED;
        revision.incrementAndGet();
        save();
        return Result.OK;
    }

    /** The standing mutes, earliest-issued first, expired ones dropped. */
    public synchronized List<VoiceMuteInfo> snapshot() {
        long now = System.currentTimeMillis();
        // The one place that clears every expired mute at once; it bumps the revision but does not
        // save.
        if (mutes.values().removeIf(m -> m.expiredAt(now))) revision.incrementAndGet();
        var list = new ArrayList<>(mutes.values());
        list.sort(Comparator.comparingLong(VoiceMuteInfo::issuedAtMillis)
            .thenComparing(m -> m.player().toString()));
        return List.copyOf(list);
    }

    public int count() {
        return mutes.size();
    }

    public long revision() {
        return revision.get();
    }

    /**
     * Says why the player cannot be heard, and for how much longer.
     *
     * @param everyoneExempt as for {@link #silenced}: whether the everyone-mute spares this player.
     */
    public Line explain(UUID player, boolean everyoneExempt) {
        var mute = mute(player);
        // With no personal mute, the line names the everyone-mute unless this player is spared
        // from it, otherwise the plain MUTED.
        if (mute == null) {
            return Line.of(everyone && !everyoneExempt
                ? Messages.EVERYONE_MUTED : Messages.MUTED);
        }
        long remaining = mute.remainingMillis(System.currentTimeMillis());
        boolean hasDuration = remaining >= 0;
        boolean hasReason = mute.reason() != null;
        // The message is picked by what is known: a remaining time and a reason give
        // MUTED_FOR_REASON filled with both, neither gives the bare MUTED.
        var line = Line.of(hasDuration && hasReason ? Messages.MUTED_FOR_REASON
            : hasDuration ? Messages.MUTED_FOR
            : hasReason ? Messages.MUTED_REASON : Messages.MUTED);
        if (hasDuration) line = line.with("duration", formatDuration(remaining));
        if (hasReason) line = line.with("reason", mute.reason());
        return line;
    }

    /** {@code 5m}, {@code 2h}, {@code 3d} - compact, the way a moderator writes one. */
    public static String formatDuration(long millis) {
        // Negative input counts as 0 and everything rounds down to whole seconds; seconds show
        // only under a minute and minutes only under a day. For example, 5_400_000 ms is 5400 s, 90
        // min, 1 h, giving 1h 30m; 90_000_000 ms is 1500 min, 25 h, 1 d, giving 1d 1h.
        long seconds = Math.max(0, millis) / 1000;
        if (seconds < 60) return seconds + "s";
        long minutes = seconds / 60;
        long hours = minutes / 60;
        long days = hours / 24;
        if (minutes < 60) return minutes + "m";
        if (hours < 24) return hours + "h" + (minutes % 60 == 0 ? "" : " " + (minutes % 60) + "m");
        return days + "d" + (hours % 24 == 0 ? "" : " " + (hours % 24) + "h");
    }

    /**
     * Used for reasons, player names and moderators alike: null for null, blank, longer than
     * MAX_REASON_LENGTH after trimming, or holding any control character.
     */
    private static String clean(String reason) {
        if (reason == null) return null;
        String trimmed = reason.trim();
        if (trimmed.isEmpty() || trimmed.length() > MAX_REASON_LENGTH) return null;
        for (int i = 0; i < trimmed.length(); i++) {
            // No control characters: the text is echoed to operators and players, and must not be
            // able to forge or corrupt what either of them reads.
            if (Character.isISOControl(trimmed.charAt(i))) return null;
        }
        return trimmed;
    }

    // --- persistence -------------------------------------------------------------------------

    /**
     * Loads the standing mutes from {@code file} and writes every change back to it, so a mute
     * survives a restart. An expired mute is dropped the next time the list is read.
     *
     * <p>A file that cannot be read starts from nothing and is reported.
     */
    public synchronized void persistTo(Path file, Consumer<String> onError) {
        this.onError = onError == null ? m -> { } : onError;
        this.file = file;
        // With no file yet, the mutes already in memory are kept and first written on the next
        // change.
        if (file == null || !Files.exists(file)) return;
        try {
            load(Files.readAllLines(file, StandardCharsets.UTF_8));
        } catch (IOException | RuntimeException e) {
            this.onError.accept("Could not read " + file + "; starting with no voice mutes: " + e);
        }
    }

    /**
     * Reads a list out. Expired entries are dropped.
     *
     * <p>{@code M<TAB>player<TAB>name<TAB>issuedAt<TAB>expiresAt<TAB>reason}. The moderator is not
     * kept.
     */
    synchronized void load(List<String> lines) {
        // The file is the whole list: whatever was in memory, the everyone-mute included, is
        // dropped first.
        mutes.clear();
        everyone = false;
        long now = System.currentTimeMillis();
        for (String line : lines) {
            if (line.isBlank() || line.equals(FILE_HEADER)) continue;
            if (line.equals("ALL 1")) { everyone = true; continue; }
            if (!line.startsWith("M\t")) continue;
            // The limit of 6 keeps everything after the fifth tab in the reason field; a line with
            // fewer fields is skipped without a report.
            String[] fields = line.split("\t", 6);
            if (fields.length != 6) continue;
            try {
                long expires = Long.parseLong(fields[4]);
                // 0 means no end and is kept; a mute already past its end is not loaded.
                if (expires != 0 && expires <= now) continue;
                // A bad UUID or number throws IllegalArgumentException (NumberFormatException is
                // one), which is caught for this line alone.
                mutes.put(UUID.fromString(fields[1]), new VoiceMuteInfo(UUID.fromString(fields[1]),
                    unset(fields[2]), Long.parseLong(fields[3]), expires, unset(fields[5]), null));
            } catch (IllegalArgumentException e) {
                // One bad line must not make the rest disappear.
                onError.accept("Skipped an unreadable voice mute: " + line);
            }
        }
        revision.incrementAndGet();
    }

    synchronized List<String> encode() {
        List<String> lines = new ArrayList<>();
        lines.add(FILE_HEADER);
        if (everyone) lines.add("ALL 1");
        // Entries that expired but were not yet cleared are written too; load drops them when read
        // back.
        for (var mute : snapshotUnsorted()) {
            // A name or reason that is itself - reads back as missing, because - marks an absent
            // value.
            lines.add("M\t" + mute.player()
                + "\t" + set(mute.playerName())
                + "\t" + mute.issuedAtMillis()
                + "\t" + mute.expiresAtMillis()
                + "\t" + set(mute.reason()));
        }
        return lines;
    }

    // Called with the lock held: snapshot() would expire and mutate, which a save has no business doing.
    private List<VoiceMuteInfo> snapshotUnsorted() {
        var list = new ArrayList<>(mutes.values());
        list.sort(Comparator.comparingLong(VoiceMuteInfo::issuedAtMillis));
        return list;
    }

    private void save() {
        Path target = file;
        if (target == null) return;
        Path tmp = target.resolveSibling(target.getFileName() + ".tmp");
        try {
            if (target.getParent() != null) Files.createDirectories(target.getParent());
            // Temp then rename: a crash mid-write leaves the old list intact instead of an empty
            // one, which would be indistinguishable from "nobody is muted".
            Files.write(tmp, encode(), StandardCharsets.UTF_8);
            try {
                // ATOMIC_MOVE first; where the file system cannot do it, a plain replacing move is
                // used instead.
                Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException e) {
                Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException | RuntimeException e) {
            // The change still holds in memory; only durability is lost.
            onError.accept("Could not write " + target + "; voice mutes will not survive a restart: " + e);
        }
    }

    /** {@code -} stands for a missing value in the file. */
    private static String set(String value) { return value == null ? "-" : value; }
    private static String unset(String column) { return "-".equals(column) ? null : column; }
}
