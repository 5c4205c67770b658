import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * A scripted event south of the start: a fade-in, letterbox bars, the camera looks east, waits,
 * pans back (mode 414), the bars go.
 */
public class CameraPanTest {
    @Test
    public void theCameraPansAwayAndBackToTheHero() throws Exception {
        final GameState g = PlayHarness.newGame();
        PlayHarness.walk(GameHarness.DOWN, "the event's fade", new GameHarness.Condition() {
            public boolean holds() {
                // The fade is the first visible sign of the event, and flags[0] is checked
                // straight after.
                return g.transition.fadeActive;
            }
        });
        assertTrue(g.flags[0]);
        GameHarness.waitFor("the bars", 5000, new GameHarness.Condition() {
            public boolean holds() {
                return g.flags[12];
            }
        });
        assertTrue(g.fadeStep < 8); // they grow in from the edges, step by step
        GameHarness.waitFor("the pan back", 10000, new GameHarness.Condition() {
            public boolean holds() {
                return g.mode == 414;
            }
        });
        assertTrue(g.cameraX > 0); // it looked east
        assertTrue(g.flags[12]); // the bars are in
        GameHarness.waitFor("play again", 10000, new GameHarness.Condition() {
            public boolean holds() {
                return g.mode == 401;
            }
        });
        int x = g.cameraX;
        int y = g.cameraY;
        // Recentring now must leave the camera where it is, because the pan back has already
        // returned it.
        g.centerView(true, 0, 0);
        assertEquals(g.cameraX, x);
        assertEquals(g.cameraY, y);
        assertFalse(g.flags[0]); // the fade ran out
        GameHarness.waitFor("the bars to go", 5000, new GameHarness.Condition() {
            public boolean holds() {
                return !g.flags[12] && !g.flags[13];
            }
        });
        // Event 15's flag ends at 2 once the whole scene has run.
        assertEquals(2, g.eventFlags[15]);
    }
}
