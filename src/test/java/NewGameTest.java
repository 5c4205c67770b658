import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** 开始游戏: the load screen runs to 100 and the hero walks onto the first map in free play. */
public class NewGameTest {
    @Test
    public void newGameReachesPlayOnTheFirstMap() throws Exception {
        GameState g = PlayHarness.newGame(); // the load screen ran to 100 and the hero walked in, in free play
        assertEquals(47, g.currentMap);
        assertEquals("sound3.mid", g.currentMusic);
        assertTrue(g.entities.length > 0 && g.units.length > 0);
        // Start tile (7, 1). SavePointTest and TalkTest plan their walks from here.
        assertEquals(7, g.hero.tileRow);
        assertEquals(1, g.hero.tileCol);
    }
}
