import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Walking: a held direction walks the hero that way, the wall row stops it, release idles it. */
public class WalkTest {
    @Test
    public void heldKeysWalkTheHeroUntilTheWall() throws Exception {
        final GameState g = PlayHarness.newGame();
        // Kept to show that walking up does not move the hero sideways.
        final int x = g.hero.baseX;
        // Held, not pressed, so the hero keeps walking up to the wall.
        GameHarness.canvas.keyPressed(GameHarness.UP);
        GameHarness.waitFor("the hero walked up to row 1", 20000, new GameHarness.Condition() {
            public boolean holds() {
                return g.hero.tileRow == 1;
            }
        });
        Thread.sleep(600); // still held: row 0 is the border wall (an occupied, blocking cell)
        assertEquals(1, g.hero.tileRow);
        assertEquals(1, g.hero.actionType); // walking
        GameHarness.canvas.keyReleased(GameHarness.UP);
        // Releasing the key idles the hero at once.
        assertEquals(0, g.hero.actionType);
        assertEquals(2, g.hero.dir); // faces up
        assertEquals(x, g.hero.baseX);
        assertEquals(0, g.cameraY); // the camera followed, clamped to the map's top
        // Row 1 keeps the hero's baseY at 16 or more, below the wall row.
        assertTrue(g.hero.baseY >= 16);
    }
}
