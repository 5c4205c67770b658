import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * A new game's narration, read at speed 1, shows the intro scene it steps (the screen shakes when
 * the guide stops, the hero shows its special move) and ends in play, where the special move's
 * result lands on the unit in view and the hero stands again.
 */
public class IntroSceneTest {
    @Test
    public void theNarrationShowsTheIntroSceneAndItsSpecialMoveThenPlay() throws Exception {
        final GameState g = PlayHarness.newGame();
        // No overlay before the narration, so the one seen next belongs to the intro scene.
        assertFalse(g.overlayOpen);
        PlayHarness.walk(GameHarness.RIGHT, "the narration with the intro scene", new GameHarness.Condition() {
            public boolean holds() {
                return g.mode == 415 && g.overlayOpen;
            }
        });
        assertTrue(g.inCutscene && g.skipVisible);
        GameHarness.waitFor("the screen to shake as the guide stops (step 9)", 20000, new GameHarness.Condition() {
            public boolean holds() {
                return g.flags[3];
            }
        });
        // The shake comes at scene step 9, where the guide stops.
        assertEquals(9, g.sceneStep);
        GameHarness.waitFor("the hero's special move in the scene (steps 16-17)", 30000, new GameHarness.Condition() {
            public boolean holds() {
                return g.hero.actionType == 6;
            }
        });
        assertEquals(415, g.mode);
        // The unit's hp before the special move's result lands, for the comparison at the end.
        final int hp = g.units[0].hp[1];
        GameHarness.waitFor("play after the scene's end (finishScene) and the narration's", 30000, new GameHarness.Condition() {
            public boolean holds() {
                return g.mode == 401 && g.playState == 4;
            }
        });
        // Leaving the scene clears the overlay, the cutscene and the skip prompt together.
        assertFalse(g.overlayOpen || g.inCutscene || g.skipVisible);
        GameHarness.waitFor("the special move's end", 10000, new GameHarness.Condition() {
            public boolean holds() {
                return g.hero.actionType == 0;
            }
        });
        assertTrue("the special move's result landed", g.units[0].hp[1] < hp);
        // The hit must not count as the unit reaching its goal.
        assertFalse(g.units[0].reachedGoal);
    }
}
