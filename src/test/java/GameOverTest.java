import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * A lost fight: the enemy's hits take the hero's last hp, the scene dims under the game-over
 * prompt; 是 reloads save slot 0, and on the next loss 否 returns to the title.
 */
public class GameOverTest {
    static void loseTo(final GameState g) throws InterruptedException {
        g.playState = 4; // the new game's intro scene has ended (finishScene), as after the narration
        g.hero.hp[1] = 5;
        GameHarness.waitFor("the game-over prompt", 15000, new GameHarness.Condition() {
            public boolean holds() {
                UnitAgent enemy = g.units[0];
                g.hero.baseX = (short) (enemy.baseX - 16); // the hero stands by the enemy, unarmed
                g.hero.baseY = enemy.baseY;
                return g.loadPromptVisible && g.dialogTimer > 3;
            }
        });
        assertTrue(g.gameOver);
        assertEquals(0, g.hero.hp[1]);
    }

    @Test
    public void aLostFightEndsInThePromptAndBothAnswersWork() throws Exception {
        GameHarness.toTitleMenu();
        GameHarness.press(GameHarness.LEFT_SOFT);
        final GameState g = GameHarness.game();
        GameHarness.waitFor("free play on the first map", 20000, new GameHarness.Condition() {
            public boolean holds() {
                return g.phase == 300 && g.mode == 401 && g.hero != null && g.hero.baseX == 24;
            }
        });
        assertTrue(g.saveToSlot(0)); // until the save point works (issue 8), the game's own save method
        loseTo(g);
        assertEquals("\u5b58\u6863", g.saveNames[0]);
        GameHarness.hold(GameHarness.FIRE); // 是
        GameHarness.waitFor("play again on the saved map", 20000, new GameHarness.Condition() {
            public boolean holds() {
                return g.phase == 300 && g.mode == 401 && !g.loadPromptVisible && g.hero.actionType != 7;
            }
        });
        assertTrue(!g.gameOver && g.hero.hp[1] > 0);
        assertEquals(47, g.currentMap);

        loseTo(g);
        GameHarness.hold(GameHarness.RIGHT); // 否
        GameHarness.hold(GameHarness.FIRE);
        GameHarness.waitFor("the title menu", 20000, new GameHarness.Condition() {
            public boolean holds() {
                return g.phase == 100;
            }
        });
        assertTrue(!g.gameOver && !g.loadPromptVisible);
    }
}
