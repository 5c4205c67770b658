import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Narration (mode 415): walking into its area starts it, down speeds it up, it ends in play, with
 * the new game's intro scene ended whatever speed it was read at.
 */
public class NarrationTest {
    @Test
    public void theNarrationScrollsFasterAndEndsInPlay() throws Exception {
        final GameState g = PlayHarness.newGame();
        PlayHarness.walk(GameHarness.RIGHT, "the narration", new GameHarness.Condition() {
            public boolean holds() {
                return g.mode == 415;
            }
        });
        assertTrue(g.message.toString().startsWith("很久以前"));
        // keyPressed without a release keeps down held across frames, so the speed-up lasts until
        // the narration ends.
        GameHarness.canvas.keyPressed(GameHarness.DOWN);
        // Gives a few frames time to read the held key.
        Thread.sleep(400);
        assertTrue(g.scrollSpeed > 1);
        GameHarness.waitFor("the narration to end", 20000, new GameHarness.Condition() {
            public boolean holds() {
                return g.mode != 415;
            }
        });
        GameHarness.canvas.keyReleased(GameHarness.DOWN);
        assertEquals(401, g.mode);
        // Ending the narration sets variable 44 to 1.
        assertEquals(1, g.variables[44]);
        // ended before its intro scene: play starts as after the scene, with the HUD
        assertTrue(g.sceneStep < 16);
        assertEquals(4, g.playState);
        assertEquals(4, g.introStage);
        assertFalse(g.overlayOpen || g.skipVisible);
    }
}
