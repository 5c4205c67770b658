import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** A key held in free play for five ticks fires its state event: 0 gives event 23, a rest line. */
public class HoldKeyTest {
    @Test
    public void holdingZeroFiresItsEventAndATapDoesNot() throws Exception {
        final GameState g = PlayHarness.newGame();
        g.playState = 4; // the new game's intro scene has ended (finishScene), as after the narration
        GameHarness.hold('0'); // two ticks: the count starts again after the release
        final int frame = g.frameCounter;
        GameHarness.waitFor("ten more frames", 5000, new GameHarness.Condition() {
            public boolean holds() {
                return g.frameCounter > frame + 10;
            }
        });
        // Two frames fall short of the five ticks, so no event fired and play is still in mode
        // 401.
        assertEquals(401, g.mode);
        // Here the key stays down until mode 403, well past five ticks.
        PlayHarness.walk('0', "the rest line", new GameHarness.Condition() {
            public boolean holds() {
                return g.mode == 403;
            }
        });
        assertEquals("你停下来歇了一会儿。", TalkTest.text(g));
    }
}
