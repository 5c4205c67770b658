import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Return to the title, twice in a row: from play with the left soft key, then from the in-game
 * menu's 设置 → 返回主菜单; each time phase 1000 loads the title menu with its music and a new
 * game starts again from there.
 */
public class ReturnToTitleTest {
    static void toTitle(final GameState g) throws Exception {
        GameHarness.waitFor("the title menu", 20000, new GameHarness.Condition() {
            public boolean holds() {
                // slideOffset 9 means the title menu has finished sliding in; screen 0 is the menu
                // itself.
                return g.phase == 100 && g.screenId == 0 && g.slideOffset == 9;
            }
        });
        // The title tune is the one playing, not only the one queued.
        assertEquals(g.nextMusic, g.currentMusic);
    }

    @Test
    public void leftSoftKeyThenSettingsReturnToTheTitle() throws Exception {
        GameState g = PlayHarness.newGame();
        g.variables[11] = 1; // the villager's task taken in this game
        g.playState = 4; // and its intro over
        GameHarness.press(GameHarness.LEFT_SOFT);
        toTitle(g);

        g = PlayHarness.newGame();
        assertEquals(0, g.variables[11]); // a new game does not inherit the last game's variables
        assertEquals(0, g.playState); // nor its end of the intro
        GameHarness.press(GameHarness.RIGHT_SOFT);
        // A final copy, because the anonymous Condition can only read final locals.
        final GameState game = g;
        GameHarness.waitFor("the menu hub", 10000, new GameHarness.Condition() {
            public boolean holds() {
                return game.phase == 600 && game.menuState == -1;
            }
        });
        // Two lefts from the hub's first entry reach 设置.
        GameHarness.press(GameHarness.LEFT);
        GameHarness.press(GameHarness.LEFT);
        GameHarness.press(GameHarness.FIRE); // 设置
        assertEquals(3, g.menuState);
        // Two downs reach 返回主菜单 in the settings list.
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.FIRE); // 返回主菜单
        toTitle(g);

        // A new game still starts after the second return.
        PlayHarness.newGame();
    }
}
