/*
 * Plays a start signal for the web layer, either as three pistol shots and one rifle shot or as
 * one combined clip. Each sequence id maps to a Sequence record holding its players, its played
 * flags and a closed token. Prepare calls create the record and its players, play calls start each
 * sound at most once, and stop, pause or destroy close and release it. All player work runs in
 * runnables posted to the main looper. Only one sequence is active at a time, so play works only
 * after a prepare call for that same id.
 */
package de.brivavio.bogentraining;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@CapacitorPlugin(name = "CombinedSplashSound")
public class CombinedSplashSoundPlugin extends Plugin {
    /**
     * State for one sequence id; closed is only ever set to true and records stay in the map, so a
     * closed id can never be prepared or played again.
     */
    private static final class Sequence {
        final MediaPlayer[] pistolPlayers = new MediaPlayer[3];
        MediaPlayer riflePlayer;
        MediaPlayer combinedPlayer;
        /**
         * Set before any player is created, so a failed create is not retried for the same id.
         */
        boolean preparationAttempted;
        boolean combinedPlayed;
        boolean riflePlayed;
        final boolean[] pistolPlayed = new boolean[3];
        /**
         * Volatile because closeToken sets it on the calling thread while posted runnables read
         * it.
         */
        volatile boolean closed;
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, Sequence> sequences = new ConcurrentHashMap<>();
    /**
     * Read and written in posted runnables and in the lifecycle handlers; the map, by contrast, is
     * touched from calling threads too.
     */
    private Sequence activeSequence;
    private volatile boolean foreground = true;
    private volatile boolean destroyed;

    @PluginMethod
    public void prepareSequence(PluginCall call) {
        String sequenceId = call.getString("sequenceId");
        if (!validId(sequenceId)) {
            resolveFlag(call, "prepared", false);
            return;
        }
        // The first call for an id creates its record, and concurrent calls with the same id share
        // that one record.
        Sequence sequence = sequences.computeIfAbsent(sequenceId, ignored -> new Sequence());
        // When already paused or destroyed, the token is closed at once, so the posted work
        // resolves false and the id stays unusable.
        if (destroyed || !foreground) closeToken(sequence);
        handler.post(() -> {
            if (!available(sequence)) {
                resolveFlag(call, "prepared", false);
                return;
            }
            Sequence previous = activeSequence;
            // Switching to another id closes and releases the previous sequence, so its pending
            // plays resolve false.
            if (previous != sequence) {
                closeAndRelease(previous);
                activeSequence = sequence;
            }
            // A second prepare with the same id creates nothing and only re-reports whether all
            // four players exist.
            if (!sequence.preparationAttempted) {
                sequence.preparationAttempted = true;
                for (int index = 0; index < sequence.pistolPlayers.length; index++) {
                    sequence.pistolPlayers[index] = preparePlayer(sequence, R.raw.start_shot);
                }
                sequence.riflePlayer = preparePlayer(sequence, R.raw.start_rifle);
            }
            // Pause or stop can close the token between two creations, so any player already
            // created is released.
            if (!available(sequence)) {
                releasePlayers(sequence);
            }
            // True only if all four players exist; if the second pistol create returned null, the
            // result is false, though the other players stay held.
            boolean prepared = available(sequence) && sequence.riflePlayer != null;
            for (MediaPlayer player : sequence.pistolPlayers) prepared &= player != null;
            resolveFlag(call, "prepared", prepared);
        });
    }

    @PluginMethod
    public void prepareCombinedSequence(PluginCall call) {
        String sequenceId = call.getString("sequenceId");
        if (!validId(sequenceId)) {
            resolveFlag(call, "prepared", false);
            return;
        }
        Sequence sequence = sequences.computeIfAbsent(sequenceId, ignored -> new Sequence());
        if (destroyed || !foreground) closeToken(sequence);
        handler.post(() -> {
            if (!available(sequence)) {
                resolveFlag(call, "prepared", false);
                return;
            }

            Sequence previous = activeSequence;
            if (previous != sequence) {
                closeAndRelease(previous);
                activeSequence = sequence;
            }
            if (!sequence.preparationAttempted) {
                sequence.preparationAttempted = true;
                // An id first prepared with prepareSequence already has preparationAttempted set,
                // so no combined player is created and this resolves false.
                sequence.combinedPlayer = preparePlayer(sequence, R.raw.start_combined);
            }
            if (!available(sequence)) {
                releasePlayers(sequence);
            }

            resolveFlag(call, "prepared", available(sequence) && sequence.combinedPlayer != null);
        });
    }

    @PluginMethod
    public void playCombinedSequence(PluginCall call) {
        String sequenceId = call.getString("sequenceId");
        // Play never creates a record, so an unknown id resolves false without posting.
        Sequence sequence = validId(sequenceId) ? sequences.get(sequenceId) : null;
        if (sequence == null) {
            resolveFlag(call, "played", false);
            return;
        }
        handler.post(() -> {
            if (!available(sequence) || activeSequence != sequence
                || sequence.combinedPlayed) {
                resolveFlag(call, "played", false);
                return;
            }

            // The flag is set before start, so a failed start still uses up the single attempt.
            sequence.combinedPlayed = true;
            MediaPlayer player = sequence.combinedPlayer;
            boolean played = false;
            // closeToken takes the same lock, so closed cannot flip between this check and start.
            synchronized (sequence) {
                if (player != null && available(sequence)) {
                    try {
                        player.start();
                        played = true;
                    } catch (RuntimeException ignored) {
                        // A player that throws on start is released and its slot is nulled.
                        releasePlayer(sequence, player);
                    }
                }
            }
            resolveFlag(call, "played", played);
        });
    }

    @PluginMethod
    public void playShot(PluginCall call) {
        String sequenceId = call.getString("sequenceId");
        String weapon = call.getString("weapon");
        Integer indexValue = call.getInt("index");
        boolean pistol = "pistol".equals(weapon);
        // Accepts pistol indices 0 to 2 or rifle index 0; weapon "rifle" with index 1 is rejected
        // before anything is posted.
        boolean validShot = indexValue != null && (pistol && indexValue >= 0 && indexValue < 3
            || "rifle".equals(weapon) && indexValue == 0);
        Sequence sequence = validId(sequenceId) ? sequences.get(sequenceId) : null;
        if (sequence == null || !validShot) {
            resolveFlag(call, "played", false);
            return;
        }
        handler.post(() -> {
            if (!available(sequence) || activeSequence != sequence) {
                resolveFlag(call, "played", false);
                return;
            }
            MediaPlayer player;
            if (pistol) {
                // Each pistol index plays once per sequence; a repeated index resolves false.
                if (sequence.pistolPlayed[indexValue]) {
                    resolveFlag(call, "played", false);
                    return;
                }
                sequence.pistolPlayed[indexValue] = true;
                player = sequence.pistolPlayers[indexValue];
            } else {
                if (sequence.riflePlayed) {
                    resolveFlag(call, "played", false);
                    return;
                }
                sequence.riflePlayed = true;
                player = sequence.riflePlayer;
            }
            boolean played = false;
            synchronized (sequence) {
                if (player != null && available(sequence)) {
                    try {
                        player.start();
                        played = true;
                    } catch (RuntimeException ignored) {
                        releasePlayer(sequence, player);
                    }
                }
            }
            resolveFlag(call, "played", played);
        });
    }

    @PluginMethod
    public void stopSequence(PluginCall call) {
        String sequenceId = call.getString("sequenceId");
        if (!validId(sequenceId)) {
            resolveFlag(call, "stopped", false);
            return;
        }
        // Stopping an id that was never prepared creates a closed record, so a later prepare with
        // that id resolves false.
        Sequence sequence = sequences.computeIfAbsent(sequenceId, ignored -> new Sequence());
        // Closing before posting makes play runnables already queued see closed and resolve false.
        closeToken(sequence);
        handler.post(() -> {
            closeAndRelease(sequence);
            resolveFlag(call, "stopped", true);
        });
    }

    private boolean validId(String sequenceId) {
        return sequenceId != null && !sequenceId.trim().isEmpty();
    }

    private boolean available(Sequence sequence) {
        return !destroyed && foreground && !sequence.closed;
    }

    private void resolveFlag(PluginCall call, String key, boolean value) {
        JSObject result = new JSObject();
        result.put(key, value);
        call.resolve(result);
    }

    /**
     * Returns null when creation fails or the sequence closed during creation; the listeners make
     * each player single-use.
     */
    private MediaPlayer preparePlayer(Sequence sequence, int resourceId) {
        if (!available(sequence)) return null;
        MediaPlayer player = null;
        try {
            player = MediaPlayer.create(getContext(), resourceId);
            if (player == null) return null;
            if (!available(sequence)) {
                releaseNative(player);
                return null;
            }
            player.setVolume(1f, 1f);
            player.setLooping(false);
            // On completion the player is released and its slot nulled, so that sound cannot be
            // started again.
            player.setOnCompletionListener(completed -> releasePlayer(sequence, completed));
            player.setOnErrorListener((failed, what, extra) -> {
                releasePlayer(sequence, failed);
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener.
                return true;
            });
            return player;
        } catch (RuntimeException ignored) {
            releaseNative(player);
            return null;
        }
    }

    /**
     * Releases only a player that still occupies a slot, so a player already released on
     * completion is not released twice.
     */
    private void releasePlayer(Sequence sequence, MediaPlayer player) {
        if (player == null) return;
        boolean release = false;
        for (int index = 0; index < sequence.pistolPlayers.length; index++) {
            if (sequence.pistolPlayers[index] == player) {
                sequence.pistolPlayers[index] = null;
                release = true;
            }
        }
        if (sequence.riflePlayer == player) {
            sequence.riflePlayer = null;
            release = true;
        }
        if (sequence.combinedPlayer == player) {
            sequence.combinedPlayer = null;
            release = true;
        }
        if (release) releaseNative(player);
    }

    private void releaseNative(MediaPlayer player) {
        if (player != null) {
            try { player.release(); } catch (RuntimeException ignored) {}
        }
    }

    private void releasePlayers(Sequence sequence) {
        if (sequence == null) return;
        for (MediaPlayer player : sequence.pistolPlayers) releasePlayer(sequence, player);
        releasePlayer(sequence, sequence.riflePlayer);
        releasePlayer(sequence, sequence.combinedPlayer);
    }

    private void closeAndRelease(Sequence sequence) {
        if (sequence == null) return;
        closeToken(sequence);
        releasePlayers(sequence);
        // Clears the active reference only when it points at this sequence.
        if (activeSequence == sequence) activeSequence = null;
    }

    private void closeToken(Sequence sequence) {
        synchronized (sequence) {
            sequence.closed = true;
        }
    }

    @Override
    protected void handleOnPause() {
        // Cleared first so that prepare calls arriving during the release loop close their token.
        foreground = false;
        // Every known sequence is closed for good, so after resume the web layer must prepare
        // under new ids.
        for (Sequence sequence : sequences.values()) closeAndRelease(sequence);
        super.handleOnPause();
    }

    @Override
    protected void handleOnResume() {
        super.handleOnResume();
        // After destroy, foreground stays false and every call keeps resolving false.
        if (!destroyed) foreground = true;
    }

    @Override
    protected void handleOnDestroy() {
        destroyed = true;
        foreground = false;
        for (Sequence sequence : sequences.values()) closeAndRelease(sequence);
        super.handleOnDestroy();
    }
}
