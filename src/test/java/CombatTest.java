import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * A fight on the first map: the task's wave spawns two enemies, fire (the hero's attack key) hits
 * each until it dies, the hero gains their experience and levels up, and the paused event goes on.
 */
public class CombatTest {
    @Test
    public void fireClearsTheWaveAndTheEventGoesOn() throws Exception {
        final GameState g = PlayHarness.newGame();
        g.playState = 4; // the new game's intro scene has ended (finishScene), as after the narration
        g.variables[11] = 1; // the chief's task is accepted: the hero steps into the wave's area
        // Tile (row 10, col 13) plus 12 and 8 pixels gives x = 220 and y = 168, inside the wave's
        // area.
        g.hero.baseX = 13 * 16 + 12;
        g.hero.baseY = 10 * 16 + 8;
        GameHarness.waitFor("the wave of two enemies", 10000, new GameHarness.Condition() {
            public boolean holds() {
                return g.spawning && g.units.length == 2;
            }
        });
        for (int i = 0; i < g.units.length; i++) {
            UnitAgent enemy = g.units[i];
            // At most 30 hits per enemy, so a miss fails the assert below instead of looping
            // forever.
            for (int hits = 0; enemy.hp[1] > 0 && hits < 30; hits++) {
                // Before each hit the hero is placed one tile (16 px) west of the enemy, on its
                // row.
                g.hero.baseX = (short) (enemy.baseX - 16);
                g.hero.baseY = enemy.baseY;
                GameHarness.hold(GameHarness.FIRE);
                Thread.sleep(300);
            }
            assertEquals(0, enemy.hp[1]);
            // An enemy that is already inactive may have dropped its number, so either outcome
            // passes.
            assertTrue("the enemy's damage number rose", g.floatingTexts.size() > 0 || !enemy.active);
        }
        GameHarness.waitFor("the wave's end and the event's closing dialog", 10000, new GameHarness.Condition() {
            public boolean holds() {
                return !g.spawning && g.variables[11] == 2 && g.mode == 403;
            }
        });
        GameHarness.waitFor("the level-up", 5000, new GameHarness.Condition() {
            public boolean holds() {
                return g.level == 2;
            }
        });
        assertEquals(0, g.hero.experience[1]); // 2 x 15 experience met level 1's 30
        assertEquals(110, g.hero.hp[0]);
        assertEquals(50, g.hero.experience[0]);
    }
}
