import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Narration (mode 415): walking into its area starts it, down speeds it up, it ends in play. */
public class NarrationTest {
    @Test
    public void theNarrationScrollsFasterAndEndsBackInPlay() throws Exception {
        final GameState g = PlayHarness.newGame();
        PlayHarness.walk(GameHarness.RIGHT, "the narration", new GameHarness.Condition() {
            public boolean holds() {
                return g.mode == 415;
            }
        });
        assertTrue(g.message.toString().startsWith("很久以前"));
        GameHarness.canvas.keyPressed(GameHarness.DOWN);
        Thread.sleep(400);
        assertTrue(g.scrollSpeed > 1);
        GameHarness.canvas.keyReleased(GameHarness.DOWN);
        // at speed 1 again it runs on for seconds, through the new game's intro scene steps
        GameHarness.waitFor("the narration to end", 40000, new GameHarness.Condition() {
            public boolean holds() {
                return g.mode != 415;
            }
        });
        assertEquals(401, g.mode);
        assertEquals(1, g.variables[44]);
    }
}
