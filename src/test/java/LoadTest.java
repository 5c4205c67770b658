/*
 * Opens the load page on an empty slot and checks that it names the slot empty, then backs out. It
 * starts a new game, saves at 55 hp, drops hp to 2 and returns to the title. Loading from there
 * must restore 55 hp on map 47. On the load page, subState 2 marks the empty slot and 1 the load
 * question.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * 读取进度 on the title menu: with an empty slot it only says "空存档"; once a game is saved,
 * "是否读取？" 是 loads it.
 */
public class LoadTest {
    /**
     * The count of RIGHT presses depends on where the cursor starts: one from a fresh title menu,
     * two after coming back from play, both ending at index 2. The first FIRE opens screen 100,
     * and the second picks the slot.
     */
    static void openLoadPage(final GameState g, int rights) throws Exception {
        for (int k = 0; k < rights; k++) {
            GameHarness.press(GameHarness.RIGHT);
        }
        assertEquals(2, g.menuIndex);
        GameHarness.press(GameHarness.FIRE);
        assertEquals(100, g.screenId);
        GameHarness.press(GameHarness.FIRE);
    }

    @Test
    public void loadSaysEmptySlotThenLoadsTheSave() throws Exception {
        GameHarness.toTitleMenu();
        final GameState g = GameHarness.game();
        openLoadPage(g, 1);
        assertEquals(2, g.subState);
        assertEquals("\u7a7a\u5b58\u6863", g.saveNames[0]);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.press(GameHarness.RIGHT_SOFT);
        assertEquals(0, g.screenId);

        // From index 2, one LEFT reaches index 0, which starts a new game.
        GameHarness.press(GameHarness.LEFT);
        assertEquals(0, g.menuIndex);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor("free play after the walk-in", 20000, new GameHarness.Condition() {
            public boolean holds() {
                return g.phase == 300 && g.mode == 401 && g.hero.baseX == 24 && g.idleCount > 3;
            }
        });
        g.hero.hp[1] = 55;
        assertEquals(true, g.saveAtSavePoint(0));
        // Lowered after saving, so the 55 checked at the end can only come from the save.
        g.hero.hp[1] = 2;
        GameHarness.press(GameHarness.LEFT_SOFT);
        GameHarness.waitFor("the title menu", 20000, new GameHarness.Condition() {
            public boolean holds() {
                return g.phase == 100 && g.slideOffset == 9;
            }
        });
        openLoadPage(g, 2);
        assertEquals(1, g.subState);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor("play resumed from the save", 20000, new GameHarness.Condition() {
            public boolean holds() {
                return g.phase == 300 && g.mode == 401;
            }
        });
        assertEquals(55, g.hero.hp[1]);
        assertEquals(47, g.currentMap);
    }
}
