/*
 * Checks the rules the two sound plugins keep, through calls sent from the test base class. A bow
 * sequence plays release, flight and impact at most once each after a prepare, and impact or a
 * stop ends it. A shot sequence id takes three pistol shots at indexes 0 to 2 and one rifle shot
 * at index 0. A combined sequence plays once, and a new id, a stop or a pause closes earlier ones.
 * Pause and resume act on the shared controller, so each test depends on its own order of calls.
 */
package de.brivavio.bogentraining;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** SplashSound and CombinedSplashSound through the bridge. */
public class SplashSoundTest extends BridgeTestCase {
    /**
     * Reads only the played flag of the reply; options is passed as a ready JSON string.
     */
    private boolean played(String plugin, String method, String options) throws Exception {
        return resolved(plugin, method, options).getBoolean("played");
    }

    /**
     * Builds the options by concatenation without escaping, so sequence and weapon must hold no
     * quotes; ("start-1", "pistol", 2) gives {"sequenceId":"start-1","weapon":"pistol","index":2}.
     */
    private boolean shot(String sequence, String weapon, int index) throws Exception {
        return played("CombinedSplashSound", "playShot",
            "{\"sequenceId\":\"" + sequence + "\",\"weapon\":\"" + weapon + "\",\"index\":" + index + "}");
    }

    private boolean prepared(String method, String sequence) throws Exception {
        return resolved("CombinedSplashSound", method, "{\"sequenceId\":\"" + sequence + "\"}").getBoolean("prepared");
    }

    @Test
    public void bowSequencePlaysEachSoundOnceAndImpactCutsOffFlight() throws Exception {
        assertFalse("nothing plays before a sequence is prepared", played("SplashSound", "playBowRelease", "{}"));
        assertTrue(resolved("SplashSound", "prepareBowSequence", "{}").getBoolean("prepared"));
        assertTrue(played("SplashSound", "playBowRelease", "{}"));
        // A second release in the same prepared sequence is refused.
        assertFalse(played("SplashSound", "playBowRelease", "{}"));
        assertTrue(played("SplashSound", "playBowImpact", "{}"));
        // Impact ended the sequence, so a later flight is refused.
        assertFalse(played("SplashSound", "playBowFlight", "{}"));

        assertTrue(resolved("SplashSound", "prepareBowSequence", "{}").getBoolean("prepared"));
        assertTrue(played("SplashSound", "playBowFlight", "{}"));
        // Stopping ends the sequence as impact does, so the impact after it is refused.
        resolved("SplashSound", "stopBowSequence", "{}");
        assertFalse(played("SplashSound", "playBowImpact", "{}"));
    }

    @Test
    public void pauseCancelsTheBowSequenceUntilItIsPreparedAgain() throws Exception {
        resolved("SplashSound", "prepareBowSequence", "{}");
        controller.pause();
        // While paused, a prepare still answers but reports soundEnabled false.
        assertFalse(resolved("SplashSound", "prepareBowSequence", "{}").getBoolean("soundEnabled"));
        assertFalse(played("SplashSound", "playBowRelease", "{}"));
        controller.resume();
        // Resume alone does not revive the sequence that pause cancelled; only the prepare that
        // follows does.
        assertFalse(played("SplashSound", "playBowRelease", "{}"));
        assertTrue(resolved("SplashSound", "prepareBowSequence", "{}").getBoolean("soundEnabled"));
        assertTrue(played("SplashSound", "playBowRelease", "{}"));
    }

    @Test
    public void shotSequencePlaysThreePistolShotsAndOneRifleShot() throws Exception {
        assertTrue(prepared("prepareSequence", "start-1"));
        for (int index = 0; index < 3; index++) assertTrue(shot("start-1", "pistol", index));
        // Each index plays once, and pistol 1 has already played.
        assertFalse(shot("start-1", "pistol", 1));
        // Only rifle index 0 plays, so index 1 is refused.
        assertFalse(shot("start-1", "rifle", 1));
        assertFalse(shot("start-1", "bow", 0));
        assertTrue(shot("start-1", "rifle", 0));
        assertFalse(shot("start-1", "rifle", 0));
    }

    @Test
    public void combinedSequencePlaysOnceAndANewIdClosesTheOldOne() throws Exception {
        assertTrue(prepared("prepareCombinedSequence", "combined-1"));
        assertTrue(played("CombinedSplashSound", "playCombinedSequence", "{\"sequenceId\":\"combined-1\"}"));
        assertFalse(played("CombinedSplashSound", "playCombinedSequence", "{\"sequenceId\":\"combined-1\"}"));

        assertTrue(prepared("prepareSequence", "start-2"));
        // Preparing start-2 closed combined-1, so it cannot be prepared again.
        assertFalse("the new id closed the old one", prepared("prepareCombinedSequence", "combined-1"));
        assertFalse(played("CombinedSplashSound", "playCombinedSequence", "{\"sequenceId\":\"never-prepared\"}"));
        assertTrue(resolved("CombinedSplashSound", "stopSequence", "{\"sequenceId\":\"start-2\"}").getBoolean("stopped"));
        assertFalse(shot("start-2", "pistol", 0));
        // A stopped id stays closed for good.
        assertFalse("a stopped id never prepares again", prepared("prepareSequence", "start-2"));
    }

    @Test
    public void pauseClosesEverySequence() throws Exception {
        assertTrue(prepared("prepareSequence", "start-3"));
        controller.pause();
        assertFalse(shot("start-3", "pistol", 0));
        // While paused, no new id prepares either.
        assertFalse(prepared("prepareSequence", "start-4"));
        controller.resume();
        // After resume the id that pause closed stays closed, while a fresh id prepares.
        assertFalse(prepared("prepareSequence", "start-3"));
        assertEquals(true, prepared("prepareSequence", "start-5"));
    }
}
