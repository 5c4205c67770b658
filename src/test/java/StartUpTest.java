/*
 * Plays the start-up sequence once on a single game shared by both tests, which run in name order
 * so that job2 picks up where job1 left off. job1 starts the game, answers the sound prompt (phase
 * 700, stage 1) with the right soft key, and checks that music is on and the splash is loaded.
 * job2 waits for the splash to give way to the title reveal (phase 1100), then skips the reveal
 * with the right soft key and checks the title-menu state (phase 100) and its music.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The start-up screens, played in order on one game: sound prompt, splash, title reveal. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartUpTest {
    @Test
    public void job1SoundPromptRightSoftTurnsMusicOnAndOpensTheSplash() throws Exception {
        // Only job1 starts the game; job2 has no start of its own and depends on this one.
        GameHarness.start();
        GameHarness.waitFor("the sound prompt", 20000, new GameHarness.Condition() {
            public boolean holds() {
                return GameHarness.game().phase == 700 && GameHarness.game().stage == 1;
            }
        });
        GameHarness.press(GameHarness.RIGHT_SOFT);
        GameHarness.waitFor("the splash", 5000, new GameHarness.Condition() {
            public boolean holds() {
                return GameHarness.game().stage == 2;
            }
        });
        GameState game = GameHarness.game();
        assertTrue(game.midi.enabled);
        assertEquals(0, game.musicMode);
        // With music on, the splash music plays with a loop count of 1.
        assertEquals("sound1.mid", game.currentMusic);
        assertEquals(1, game.lastLoops);
        assertNotNull(game.splashImage);
    }

    @Test
    public void job2SplashEndsByItselfAndRightSoftSkipsTheReveal() throws Exception {
        // The splash advances without any key press, so the test only waits here.
        GameHarness.waitFor("the splash to end by itself", 20000, new GameHarness.Condition() {
            public boolean holds() {
                return GameHarness.game().phase == 1100;
            }
        });
        GameState game = GameHarness.game();
        assertNull(game.splashImage);
        assertNotNull(game.topImage);
        assertNotNull(game.bottomImage);
        GameHarness.press(GameHarness.RIGHT_SOFT);
        GameHarness.waitFor("the title menu", 5000, new GameHarness.Condition() {
            public boolean holds() {
                return GameHarness.game().phase == 100;
            }
        });
        assertNull(game.topImage);
        // Skipping the reveal sets the top offset straight to 0 and drops the top image.
        assertEquals(0, game.topOffset);
        assertEquals(game.nextMusic, game.currentMusic);
        // The title menu switches to its own track with a loop count of -1.
        assertEquals("sound2.mid", game.currentMusic);
        assertEquals(-1, game.lastLoops);
    }
}
