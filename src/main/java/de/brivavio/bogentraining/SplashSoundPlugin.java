/*
 * Plays the three bow sounds (release, flight and impact) of a splash sequence, using one
 * MediaPlayer per raw resource. All player and flag state is changed only inside work posted to
 * the main looper. Each call captures cancellationVersion when it is invoked, and its posted work
 * does nothing if the version has changed or the plugin has paused or been destroyed since then.
 * prepareBowSequence must run before any sound plays. Each sound plays at most once per sequence,
 * and impact ends flight and blocks both earlier sounds. Stop, pause and destroy each raise the
 * version and release all players.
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

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Plays the bow sounds of the splash sequence from bundled raw resources.
 */
@CapacitorPlugin(name = "SplashSound")
public class SplashSoundPlugin extends Plugin {
    /**
     * These are the indices into RESOURCES, players and played.
     */
    private static final int RELEASE = 0;
    private static final int FLIGHT = 1;
    private static final int IMPACT = 2;

    private static final int[] RESOURCES = {
            R.raw.bow_release,
            R.raw.bow_flight,
            R.raw.bow_impact,
    };

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A null slot means the sound is not prepared or has been released. Because players are
     * released when playback completes, each one plays once until the next prepare.
     */
    private final MediaPlayer[] players = new MediaPlayer[RESOURCES.length];
    private final boolean[] played = new boolean[RESOURCES.length];
    /**
     * Raising this value invalidates all work that has been posted but has not run yet.
     */
    private final AtomicInteger cancellationVersion = new AtomicInteger();
    /**
     * These flags are set by lifecycle callbacks and read by isCurrent inside posted work.
     */
    private volatile boolean paused = false;
    private volatile boolean destroyed = false;
    private boolean sequenceEnabled = false;

    @Override
    public void load() {
        // Players are preloaded when the plugin loads. The preload is skipped if a stop, pause or
        // destroy comes before the post runs.
        int version = cancellationVersion.get();
        handler.post(() -> {
            if (isCurrent(version)) {
                preparePlayers();
            }
        });
    }

    @PluginMethod
    public void prepareBowSequence(PluginCall call) {
        int version = cancellationVersion.get();
        handler.post(() -> {
            boolean prepared = false;
            if (isCurrent(version)) {
                sequenceEnabled = false;
                // Spent players are released and all played flags are reset. preparePlayers then
                // refills only the empty slots.
                for (int index = 0; index < players.length; index++) {
                    if (played[index]) {
                        releasePlayer(index);
                    }
                    played[index] = false;
                }
                preparePlayers();
                sequenceEnabled = true;
                // prepared is true only if all three players could be created.
                prepared = players[RELEASE] != null
                        && players[FLIGHT] != null
                        && players[IMPACT] != null;
            }
            JSObject result = new JSObject();
            result.put("prepared", prepared);
            result.put("soundEnabled", isCurrent(version) && sequenceEnabled);
            call.resolve(result);
        });
    }

    @PluginMethod
    public void playBowRelease(PluginCall call) {
        playEvent(call, RELEASE);
    }

    @PluginMethod
    public void playBowFlight(PluginCall call) {
        playEvent(call, FLIGHT);
    }

    @PluginMethod
    public void playBowImpact(PluginCall call) {
        playEvent(call, IMPACT);
    }

    @PluginMethod
    public void stopBowSequence(PluginCall call) {
        // The version is raised before posting, so play requests already queued see a new version
        // and skip.
        cancellationVersion.incrementAndGet();
        handler.post(() -> {
            sequenceEnabled = false;
            releaseAllPlayers();
            call.resolve();
        });
    }

    private boolean isCurrent(int version) {
        return !destroyed && !paused && version == cancellationVersion.get();
    }

    private void playEvent(PluginCall call, int index) {
        int version = cancellationVersion.get();
        handler.post(() -> {
            boolean didPlay = false;
            // For example, after release has played, impact marks flight as played and releases
            // its player, which cuts off a flight sound that is still playing. A later
            // playBowFlight or playBowRelease then reports played false.
            if (isCurrent(version) && sequenceEnabled && !played[index] && (index == IMPACT || !played[IMPACT])) {
                if (index == IMPACT) {
                    played[FLIGHT] = true;
                    releasePlayer(FLIGHT);
                }
                // The sound is marked played even if the player is missing or start fails, so it
                // is never retried within the sequence.
                played[index] = true;
                MediaPlayer player = players[index];
                if (player != null) {
                    try {
                        player.start();
                        didPlay = true;
                    } catch (RuntimeException ignored) {
                        releasePlayer(index);
                    }
                }
            }
            JSObject result = new JSObject();
            result.put("played", didPlay);
            call.resolve(result);
        });
    }

    private void preparePlayers() {
        for (int index = 0; index < players.length; index++) {
            if (players[index] != null) {
                continue;
            }
            try {
                // MediaPlayer.create returns null on failure. The slot then stays empty and the
                // sound is skipped.
                MediaPlayer player = MediaPlayer.create(getContext(), RESOURCES[index]);
                if (player == null) {
                    continue;
                }
                players[index] = player;
                player.setVolume(0.85f, 0.85f);
                player.setLooping(false);
                final int playerIndex = index;
                player.setOnCompletionListener(completedPlayer -> {
                    // The identity check keeps a late callback from an old player from releasing a
                    // newer player in the same slot.
                    if (players[playerIndex] == completedPlayer) {
                        releasePlayer(playerIndex);
                    }
                });
                player.setOnErrorListener((failedPlayer, what, extra) -> {
                    if (players[playerIndex] == failedPlayer) {
                        releasePlayer(playerIndex);
                    }
                    // Returning true marks the error as handled, so the completion listener is not
                    // called afterwards.
                    return true;
                });
            } catch (RuntimeException ignored) {
                releasePlayer(index);
            }
        }
    }

    private void releasePlayer(int index) {
        MediaPlayer player = players[index];
        // The slot is cleared first so that the listeners' identity checks fail for this player.
        // Errors while releasing are swallowed.
        players[index] = null;
        if (player == null) {
            return;
        }
        try {
            player.setOnCompletionListener(null);
            player.setOnErrorListener(null);
        } catch (RuntimeException ignored) {
        }
        try {
            player.release();
        } catch (RuntimeException ignored) {
        }
    }

    private void releaseAllPlayers() {
        for (int index = 0; index < players.length; index++) {
            releasePlayer(index);
        }
    }

    @Override
    protected void handleOnPause() {
        // paused is set at once, so work that is already queued fails isCurrent.
        paused = true;
        cancellationVersion.incrementAndGet();
        handler.post(() -> {
            sequenceEnabled = false;
            releaseAllPlayers();
        });
        super.handleOnPause();
    }

    @Override
    protected void handleOnResume() {
        // Resuming does not re-enable the sequence. prepareBowSequence must be called again.
        paused = false;
        super.handleOnResume();
    }

    @Override
    protected void handleOnDestroy() {
        // Both flags are set, so isCurrent stays false for good after destruction.
        destroyed = true;
        paused = true;
        cancellationVersion.incrementAndGet();
        handler.post(() -> {
            sequenceEnabled = false;
            releaseAllPlayers();
        });
        super.handleOnDestroy();
    }
}
