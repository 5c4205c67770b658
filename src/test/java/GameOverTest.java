import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * A lost fight: the enemy's hits take the hero's last hp, the scene dims under the game-over
 * prompt; 是 reloads save slot 0, and on the next loss 否 returns to the title.
 */
public class GameOverTest {
    /**
     * Sets the hero to 5 hp and keeps it by the first unit until the game-over prompt has shown
     * for more than 3 ticks.
     */
    static void loseTo(final GameState g) throws InterruptedException {
        g.playState = 4; // the new game's intro scene has ended (finishScene), as after the narration
        g.hero.hp[1] = 5;
        GameHarness.waitFor("the game-over prompt", 15000, new GameHarness.Condition() {
            public boolean holds() {
                // The hero is moved on every poll, so it stays beside the enemy while the enemy
                // moves.
                UnitAgent enemy = g.units[0];
                g.hero.baseX = (short) (enemy.baseX - 16); // the hero stands by the enemy, unarmed
                g.hero.baseY = enemy.baseY;
                return g.loadPromptVisible && g.gameOverTicks > 3;
            }
        });
        assertTrue(g.gameOver);
        assertEquals(0, g.hero.hp[1]);
    }

    /** From the villager, east through the narration (skipped) into the task's wave. */
    static void walkIntoTheWave(final GameState g) throws Exception {
        PlayHarness.walk(GameHarness.RIGHT, "the narration", new GameHarness.Condition() {
            public boolean holds() {
                return g.mode == 415;
            }
        });
        PlayHarness.pressUntil(GameHarness.RIGHT_SOFT, new GameHarness.Condition() {
            public boolean holds() {
                return g.mode == 401;
            }
        });
        PlayHarness.walk(GameHarness.RIGHT, "the task's wave", new GameHarness.Condition() {
            public boolean holds() {
                return g.spawning && g.units.length == 2;
            }
        });
    }

    @Test
    public void aLostFightEndsInThePromptAndBothAnswersWork() throws Exception {
        final GameState g = PlayHarness.newGame();
        // Slot 0 holds the world from before the task, and the reload below must restore exactly
        // that.
        SavePointTest.save(g); // no wave, the map's own unit, the villager's task not taken
        SavePointTest.walk(GameHarness.LEFT, g, 4, 1);
        SavePointTest.walk(GameHarness.DOWN, g, 7, 1);
        TalkTest.acceptTheTask(g);
        walkIntoTheWave(g);
        loseTo(g);
        // Slot 0 carries the name the save gave it.
        assertEquals("\u5b58\u6863", g.saveNames[0]);
        // Hold, not press: fire needs two frames down to register on the prompt.
        GameHarness.hold(GameHarness.FIRE); // 是
        GameHarness.waitFor("play again on the saved map", 20000, new GameHarness.Condition() {
            public boolean holds() {
                return g.phase == 300 && g.mode == 401 && !g.loadPromptVisible && g.hero.actionType != 7;
            }
        });
        assertTrue(!g.gameOver && g.hero.hp[1] > 0);
        assertEquals(47, g.currentMap);
        // the saved world, a second on: no wave, the map's own unit (row 16; the wave's: 6 and 14)
        final int frame = g.frameCounter;
        // More than 20 frames of play, time enough for the wave to spawn again had the task
        // survived the reload.
        GameHarness.waitFor("a second of play", 5000, new GameHarness.Condition() {
            public boolean holds() {
                return g.frameCounter > frame + 20;
            }
        });
        assertFalse(g.spawning);
        // Only the map's own unit; the wave would add two.
        assertEquals(1, g.units.length);
        assertEquals(16 * 16 + 8, g.units[0].order.targetY);
        // the villager gives his task again: 愿意 runs his answer (event 20, variable 11 = 1)
        SavePointTest.walk(GameHarness.LEFT, g, 4, 1);
        SavePointTest.walk(GameHarness.DOWN, g, 7, 1);
        TalkTest.acceptTheTask(g);

        walkIntoTheWave(g);
        loseTo(g);
        // Right moves the choice to 否 before fire confirms it.
        GameHarness.hold(GameHarness.RIGHT); // 否
        GameHarness.hold(GameHarness.FIRE);
        GameHarness.waitFor("the title menu", 20000, new GameHarness.Condition() {
            public boolean holds() {
                return g.phase == 100;
            }
        });
        // Both game-over flags are cleared on the way to the title, so the next game does not
        // start lost.
        assertTrue(!g.gameOver && !g.loadPromptVisible);
    }
}
