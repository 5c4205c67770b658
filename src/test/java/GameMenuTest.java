import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * In-game menu: the right soft key opens it ("载入中", then the hub); each of the five pages opens
 * with fire and closes with the right soft key; leaving the hub resumes play.
 */
public class GameMenuTest {
    @Test
    public void eachPageOpensAndClosesThenPlayResumes() throws Exception {
        final GameState g = PlayHarness.newGame();
        GameHarness.press(GameHarness.RIGHT_SOFT);
        GameHarness.waitFor("the menu hub", 10000, new GameHarness.Condition() {
            public boolean holds() {
                return g.phase == 600 && g.menuState == -1;
            }
        });
        for (int page = 0; page <= 4; page++) {
            // The hub cursor starts on page 0, and each pass's closing right press moves it on by
            // one.
            assertEquals(page, g.menuPos);
            GameHarness.press(GameHarness.FIRE);
            assertEquals(page, g.menuState);
            if (page == 1) {
                assertEquals("\u65e0\u4efb\u52a1", g.textLines[0]); // 无任务: no task taken yet
            } else if (page == 3) {
                // Down, then fire, opens the second entry of page 3.
                GameHarness.press(GameHarness.DOWN);
                GameHarness.press(GameHarness.FIRE);
                assertEquals(2, g.subState); // 游戏说明
                assertEquals(true, g.pageRows > 0 && g.itemCount > 0);
                GameHarness.press(GameHarness.RIGHT_SOFT);
                assertEquals(0, g.subState);
            } else if (page == 4) {
                GameHarness.press(GameHarness.FIRE);
                GameHarness.press(GameHarness.FIRE); // 是否读取？ 是, on the empty slot
                assertEquals(2, g.subState); // 空存档
                // This closes the empty-slot message; the next right soft then closes the page.
                GameHarness.press(GameHarness.RIGHT_SOFT);
            }
            GameHarness.press(GameHarness.RIGHT_SOFT);
            assertEquals(-1, g.menuState);
            GameHarness.press(GameHarness.RIGHT);
        }
        // Right soft at the hub leaves the menu.
        GameHarness.press(GameHarness.RIGHT_SOFT);
        GameHarness.waitFor("play again", 10000, new GameHarness.Condition() {
            public boolean holds() {
                return g.phase == 300 && g.mode == 401;
            }
        });
        // 24 is the hero's x in a new game, so the menu did not move the hero.
        assertEquals(24, g.hero.baseX);
    }
}
