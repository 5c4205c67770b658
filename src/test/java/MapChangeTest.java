import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Map change (mode 413): the door event loads map 2 with the hero at its destination. */
public class MapChangeTest {
    @Test
    public void theDoorLeadsToTheSecondMap() throws Exception {
        final GameState g = PlayHarness.newGame();
        // Down first, into the door's row, so the walk right meets the door event.
        PlayHarness.walk(GameHarness.DOWN, "the walk\'s end", new GameHarness.Condition() {
            public boolean holds() {
                return g.hero.baseY > 160; // inside the door's row, whose event area excludes its edge
            }
        });
        PlayHarness.walk(GameHarness.RIGHT, "the walk\'s end", new GameHarness.Condition() {
            public boolean holds() {
                return g.mode == 415; // the narration on the way
            }
        });
        // 跳过: a new game's first skip stops the text, the second leaves it
        PlayHarness.pressUntil(GameHarness.RIGHT_SOFT, new GameHarness.Condition() {
            public boolean holds() {
                return g.mode == 401;
            }
        });
        assertEquals(4, g.playState); // skipping the narration ends the intro scene it steps
        // The bar is set here so the map change has a shown bar to clear.
        g.targetIndices[0] = 0; g.barTimer[0] = 1000; // a unit's hp bar still shown as the map changes
        PlayHarness.walk(GameHarness.RIGHT, "the walk\'s end", new GameHarness.Condition() {
            public boolean holds() {
                // Waiting for mode to leave 413 as well makes sure the change has finished, not
                // only that the map number has switched.
                return g.currentMap == 2 && g.mode != 413;
            }
        });
        // The door's destination on map 2.
        assertEquals(40, g.hero.baseX);
        assertEquals(168, g.hero.baseY);
        assertEquals("sound3.mid", g.currentMusic);
        GameHarness.waitFor("map 2's greeting", 5000, new GameHarness.Condition() {
            public boolean holds() {
                return g.mode == 403 && g.actionQueue.segmentParts[0].toString().equals("这里是村外的沙地。");
            }
        });
        assertEquals(-1, g.targetIndices[0]); // the new map's bars start empty
    }
}
