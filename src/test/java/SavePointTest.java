import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Save point: on it the hint shows, fire plays the glow and opens "是否存档？", 是 writes slot 0
 * ("保存成功！"), and the in-game menu's 读取 loads that save back.
 */
public class SavePointTest {
    /**
     * Holds the key until the hero stands on the tile (row, col), then releases it.
     */
    static void walk(int key, final GameState g, final int row, final int col) throws Exception {
        PlayHarness.walk(key, "the hero at tile (" + row + ", " + col + ")", new GameHarness.Condition() {
            public boolean holds() {
                return g.hero.tileRow == row && g.hero.tileCol == col;
            }
        });
    }

    /** From the start tile, onto the save point: fire, 是 (保存成功！), fire; slot 0 holds the game. */
    static void save(final GameState g) throws Exception {
        // From the start tile (7, 1): up to row 4, then right along it to column 4.
        walk(GameHarness.UP, g, 4, 1);
        walk(GameHarness.RIGHT, g, 4, 4); // the save point's cell
        GameHarness.waitFor("the save hint", 5000, new GameHarness.Condition() {
            public boolean holds() {
                // The hint counts 1 while the hero stands on the save point.
                return g.savePointCount == 1;
            }
        });
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor("是否存档？", 5000, new GameHarness.Condition() {
            public boolean holds() {
                // choice -1 means the question is open with no answer picked yet.
                return g.inMenu && g.choice == -1;
            }
        });
        assertEquals(1, g.effectAnims.size()); // the glow (effect 9) over the hero, for 30 ticks
        GameHarness.press(GameHarness.FIRE); // 是
        // After 是, choice 1 is the 保存成功！ message; the next fire closes it.
        assertEquals(1, g.choice); // 保存成功！
        GameHarness.press(GameHarness.FIRE);
        assertEquals(false, g.inMenu);
        // Re-reads the slots so saveSizes shows what was just written; slot 0 must hold more than
        // 4 bytes.
        g.loadSaveSlot();
        assertTrue(g.saveSizes[0] > 4);
    }

    @Test
    public void fireOnTheSavePointSavesAndTheMenuLoadsItBack() throws Exception {
        final GameState g = PlayHarness.newGame();
        save(g);

        final int hp = g.hero.hp[1];
        // hp is lowered only after the save, so getting the saved value back shows the load.
        g.hero.hp[1] = hp - 1;
        GameHarness.press(GameHarness.RIGHT_SOFT);
        GameHarness.waitFor("the menu hub", 10000, new GameHarness.Condition() {
            public boolean holds() {
                return g.phase == 600 && g.menuState == -1;
            }
        });
        GameHarness.press(GameHarness.LEFT); // 读取 (hub position 4)
        GameHarness.press(GameHarness.FIRE);
        // Menu state 4 is the 读取 page; fire on the slot then gives the 是否读取？ prompt.
        assertEquals(4, g.menuState);
        GameHarness.press(GameHarness.FIRE);
        assertEquals(1, g.subState); // 是否读取？
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor("play resumed from the save", 20000, new GameHarness.Condition() {
            public boolean holds() {
                return g.phase == 300 && g.mode == 401;
            }
        });
        assertEquals(hp, g.hero.hp[1]);
        assertEquals(4, g.hero.tileRow);
        assertEquals(4, g.hero.tileCol);
        assertEquals(47, g.currentMap);

        // Leaving the menu of a loaded game keeps its world: play goes on where it was.
        GameHarness.press(GameHarness.RIGHT_SOFT);
        GameHarness.waitFor("the menu hub", 10000, new GameHarness.Condition() {
            public boolean holds() {
                return g.phase == 600 && g.menuState == -1;
            }
        });
        GameHarness.press(GameHarness.RIGHT_SOFT);
        // The frame is taken after leaving the menu. Over 10 more frames of play with the hero
        // still on column 4 shows the loaded world kept running, not restarted.
        final int frame = g.frameCounter;
        GameHarness.waitFor("play going on", 10000, new GameHarness.Condition() {
            public boolean holds() {
                return g.phase == 300 && g.mode == 401 && g.frameCounter > frame + 10;
            }
        });
        assertEquals(4, g.hero.tileCol);
    }
}
