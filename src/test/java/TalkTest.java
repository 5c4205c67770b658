import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Talking: facing the villager, fire opens its dialog; the two-way choice sets its variable. */
public class TalkTest {
    /**
     * Returns "" before any dialog exists, so conditions can poll it at any time. Otherwise it
     * gives the current segment.
     */
    static String text(GameState g) {
        return g.actionQueue.segmentParts == null ? "" : g.actionQueue.segmentParts[g.actionQueue.segmentIndex].toString();
    }

    /** From the start row west of the villager: walk up to him, talk, choose 愿意 and read his answer. */
    static void acceptTheTask(final GameState g) throws Exception {
        // Column 4 is two tiles west of the villager. The hero stops there facing right, toward
        // him.
        PlayHarness.walk(GameHarness.RIGHT, "the hero two tiles from the villager", new GameHarness.Condition() {
            public boolean holds() {
                return g.hero.tileCol >= 4;
            }
        });
        // Repeated, because a fire that lands after a frame's key checks is dropped.
        PlayHarness.pressUntil(GameHarness.FIRE, new GameHarness.Condition() {
            public boolean holds() {
                return g.mode == 403;
            }
        });
        assertEquals("村长：东边来了两只怪物。", text(g));
        // The line must be fully typed before fire moves on to the next one.
        GameHarness.waitFor("the typewriter to finish the line", 10000, new GameHarness.Condition() {
            public boolean holds() {
                return g.actionQueue.cursor >= g.actionQueue.totalChars;
            }
        });
        PlayHarness.pressUntil(GameHarness.FIRE, new GameHarness.Condition() {
            public boolean holds() {
                return g.mode == 411; // next line: the question with its two options
            }
        });
        // The question opens with 愿意 already selected, so fire picks it without moving.
        assertEquals(1, g.actionQueue.selectedIndex); // 愿意
        PlayHarness.pressUntil(GameHarness.FIRE, new GameHarness.Condition() {
            public boolean holds() {
                return g.mode == 403;
            }
        });
        // Variable 11 is the one ReturnToTitleTest sets to stand for this accepted task.
        assertEquals(1, g.variables[11]);
        assertTrue(text(g).startsWith("村长：太好了"));
        PlayHarness.pressUntil(GameHarness.FIRE, new GameHarness.Condition() {
            public boolean holds() {
                return g.mode == 401;
            }
        });
    }

    @Test
    public void theVillagersChoiceSetsTheTaskVariable() throws Exception {
        final GameState g = PlayHarness.newGame();
        acceptTheTask(g);
        assertEquals(1, g.getTaskIds().length); // the villager's task is given (the 任务 page lists it)
    }
}
