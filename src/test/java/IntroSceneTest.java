import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * A new game's narration shows the intro scene it steps (the screen shakes when the guide stops);
 * the right soft key (跳过) skips it into play.
 */
public class IntroSceneTest {
    @Test
    public void theNarrationShowsTheIntroSceneAndTheRightSoftKeySkipsIt() throws Exception {
        final GameState g = PlayHarness.newGame();
        assertFalse(g.overlayOpen);
        PlayHarness.walk(GameHarness.RIGHT, "the narration with the intro scene", new GameHarness.Condition() {
            public boolean holds() {
                return g.mode == 415 && g.overlayOpen;
            }
        });
        assertTrue(g.inCutscene && g.skipVisible);
        GameHarness.waitFor("the scene to step on under the text", 10000, new GameHarness.Condition() {
            public boolean holds() {
                return g.sceneStep > 4 && g.overlayOpen;
            }
        });
        GameHarness.waitFor("the screen to shake as the guide stops (step 9)", 20000, new GameHarness.Condition() {
            public boolean holds() {
                return g.flags[3];
            }
        });
        assertEquals(9, g.sceneStep);
        GameHarness.waitFor("the shake to run out", 5000, new GameHarness.Condition() {
            public boolean holds() {
                return !g.flags[3];
            }
        });
        PlayHarness.pressUntil(GameHarness.RIGHT_SOFT, new GameHarness.Condition() {
            public boolean holds() {
                return g.mode == 401;
            }
        });
        assertEquals(4, g.playState);
        assertFalse(g.overlayOpen || g.inCutscene || g.skipVisible);
    }
}
