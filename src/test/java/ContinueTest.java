import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * 继续游戏: a game saved through the game's own save call (saveAtSavePoint(0)) is read
 * back from the record store when the title menu's continue key is pressed.
 */
public class ContinueTest {
    @Test
    public void continueRestoresTheSavedMapPositionAndStats() throws Exception {
        final GameState g = PlayHarness.newGame();
        // The hero stands at tile (row 10, col 5), facing right, at level 2 with 77 hp and 7
        // experience when the game is saved ...
        g.hero.baseX = 5 * 16 + 8;
        // With x = 5 * 16 + 8 = 88 and y = 168, this is the centre of tile (row 10, col 5), which
        // the load turns back into tileRow and tileCol.
        g.hero.baseY = 10 * 16 + 8;
        g.hero.dir = 6;
        g.level = 2;
        g.hero.hp[1] = 77;
        g.hero.experience[1] = 7;
        g.variables[11] = 1;
        // The title menu's continue reads slot 0.
        assertEquals(true, g.saveAtSavePoint(0));
        // ... and somewhere else, facing down, at level 1 with 1 hp and none when the player
        // leaves for the title (key 12).
        g.hero.baseX = 40;
        // A different facing, level, hp and experience, so each assert below can only pass from
        // the save.
        g.hero.dir = 8;
        g.level = 1;
        g.hero.hp[1] = 1;
        g.hero.experience[1] = 0;
        g.variables[11] = 0;
        GameHarness.press(GameHarness.LEFT_SOFT);
        GameHarness.waitFor("the title menu with continue enabled", 20000, new GameHarness.Condition() {
            public boolean holds() {
                // continueEnabled shows that the record store now holds the save, and offset 9 is
                // the menu fully slid in.
                return g.phase == 100 && g.continueEnabled && g.slideOffset == 9;
            }
        });
        GameHarness.press(GameHarness.RIGHT_SOFT);
        GameHarness.waitFor("play resumed from the save", 20000, new GameHarness.Condition() {
            public boolean holds() {
                return g.phase == 300 && g.mode == 401;
            }
        });
        // 47 is the map a new game starts on, where the save was made.
        assertEquals(47, g.currentMap);
        assertEquals(10, g.hero.tileRow);
        assertEquals(5, g.hero.tileCol);
        assertEquals(6, g.hero.dir);
        assertEquals(77, g.hero.hp[1]);
        assertEquals(7, g.hero.experience[1]);
        assertEquals(2, g.level);
        assertEquals(50, g.hero.experience[0]); // the experience level 2 needs, as the HUD shows it
        assertEquals(110, g.hero.hp[0]);
        assertEquals(1, g.variables[11]);
        // a continued game has no intro scene: it is in play, so the attack key and the AI run
        assertEquals(4, g.playState);
    }
}
