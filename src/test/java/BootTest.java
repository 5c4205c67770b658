import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The game boots in its host and reaches its first screen, the sound prompt. */
public class BootTest {
    @Test
    public void bootsToTheSoundPrompt() throws Exception {
        // Boots once per JVM, and later calls in the same JVM reuse the running game.
        GameHarness.start();
        GameHarness.waitFor("the sound prompt (phase 700, stage 1)", 20000, new GameHarness.Condition() {
            public boolean holds() {
                return GameHarness.game().phase == 700 && GameHarness.game().stage == 1;
            }
        });
        assertEquals(700, GameHarness.game().phase);
    }
}
