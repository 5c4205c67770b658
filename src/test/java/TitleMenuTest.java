/*
 * Checks the title menu and the screens it opens, with each test first bringing the shared game to
 * the menu through toTitleMenu. Key presses and holds drive the game, and the tests read GameState
 * fields: menuIndex for the highlighted entry, screenId for the open screen (0 is the menu
 * itself), and phase (100 while on the title). The checks cover wrapping that skips the disabled
 * continue entry, the sound setting (screen 200), help (300) and about (400). They also cover the
 * more-games entry passing an address to the emulator host through a Message listener, and pausing
 * after the canvas is hidden.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/** The title menu and the screens it opens, each test from the slid-in menu back to it. */
public class TitleMenuTest {
    private static GameState game() {
        return GameHarness.game();
    }

    /** Moves right through the menu until the entry is shown. */
    private static void select(int index) throws InterruptedException {
        // The cap of 8 holds: at most eight steps to the right. Entries run from 0 to 7, as the
        // wrap test shows, so this cap reaches any entry that can be selected. An entry that is
        // never reached fails the assert instead of looping forever.
        for (int i = 0; i < 8 && game().menuIndex != index; i++) {
            GameHarness.hold(GameHarness.RIGHT);
        }
        assertEquals(index, game().menuIndex);
    }

    @Test
    public void job3MenuCyclesWithWrapAndSkipsContinueWithoutASave() throws Exception {
        GameHarness.toTitleMenu();
        assertFalse(game().continueEnabled);
        select(0);
        // Entry 1 is continue, and with no save one step right from 0 lands on 2.
        GameHarness.hold(GameHarness.RIGHT);
        assertEquals(2, game().menuIndex);
        GameHarness.hold(GameHarness.LEFT);
        assertEquals(0, game().menuIndex);
        // One step left from 0 wraps to 7, and one step right from 7 wraps back to 0.
        GameHarness.hold(GameHarness.LEFT);
        assertEquals(7, game().menuIndex);
        GameHarness.hold(GameHarness.RIGHT);
        assertEquals(0, game().menuIndex);
        // the right soft key continues only while a save exists
        GameHarness.press(GameHarness.RIGHT_SOFT);
        // Without a save, the right soft key leaves the game on the title menu.
        assertEquals(100, game().phase);
        assertEquals(0, game().screenId);
    }

    @Test
    public void job4SoundSettingOpensOnTheCurrentSettingAndTurnsMusicOnAndOff() throws Exception {
        GameHarness.toTitleMenu();
        select(4);
        GameHarness.press(GameHarness.LEFT_SOFT);
        assertEquals(200, game().screenId);
        // The sound screen opens on row 0 when music is on and on row 1 when it is off.
        assertEquals(game().midi.enabled ? 0 : 1, game().rowIndex);
        GameHarness.hold(GameHarness.LEFT);
        GameHarness.hold(GameHarness.FIRE);
        assertEquals(0, game().screenId);
        assertTrue(game().midi.enabled);
        // Turning music on here restarts the title track with a loop count of -1.
        assertEquals(game().nextMusic, game().currentMusic);
        assertEquals(-1, game().lastLoops);
        GameHarness.press(GameHarness.LEFT_SOFT);
        // On reopening, the row reflects the new setting, and one step right selects off. The left
        // soft key then confirms, just as fire did.
        assertEquals(0, game().rowIndex);
        GameHarness.hold(GameHarness.RIGHT);
        assertEquals(1, game().rowIndex);
        GameHarness.press(GameHarness.LEFT_SOFT);
        assertEquals(0, game().screenId);
        assertFalse(game().midi.enabled);
    }

    @Test
    public void job5HelpAndAboutOpenTheirTextListsAndGoBack() throws Exception {
        GameHarness.toTitleMenu();
        select(6);
        GameHarness.press(GameHarness.LEFT_SOFT);
        assertEquals(300, game().screenId);
        // Each help item has one image, and there are fewer items than fit on a page.
        assertTrue(game().itemCount > 1);
        assertEquals(game().itemCount, game().itemImages.length);
        assertTrue(game().pageRows > 0);
        // the list is shorter than a page: scrolling down stays at the top
        GameHarness.hold(GameHarness.RIGHT);
        assertEquals(0, game().scrollOffset);
        GameHarness.press(GameHarness.RIGHT_SOFT);
        assertEquals(0, game().screenId);
        select(5);
        GameHarness.press(GameHarness.LEFT_SOFT);
        assertEquals(400, game().screenId);
        // The first about line is the configured title.
        assertEquals(game().menuConfig.title, game().textLines[0]);
        GameHarness.hold(GameHarness.FIRE);
        assertEquals(0, game().screenId);
    }

    @Test
    public void job6MoreGamesHandsTheUrlToTheHostAndTheMenuCarriesOn() throws Exception {
        GameHarness.toTitleMenu();
        // Collects every host message as title plus text, so the test can look for the URL there.
        final Vector messages = new Vector();
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable throwable) {
                messages.addElement(title + " " + text);
            }
        });
        select(3);
        GameHarness.press(GameHarness.LEFT_SOFT);
        GameHarness.waitFor("the host to get the URL", 5000, new GameHarness.Condition() {
            public boolean holds() {
                return messages.toString().indexOf("http://go.i139.cn/") >= 0;
            }
        });
        // The menu still reacts afterwards: one step right moves from 3 to 4.
        GameHarness.hold(GameHarness.RIGHT);
        assertEquals(100, game().phase);
        assertEquals(0, game().screenId);
        assertEquals(4, game().menuIndex);
    }

    @Test
    public void job8HiddenCanvasPausesUntilTheRightSoftKey() throws Exception {
        GameHarness.toTitleMenu();
        // hideNotify only marks a pending stop. The sleep gives the frame loop time to halt before
        // the frame count is sampled.
        GameHarness.canvas.hideNotify();
        assertTrue(game().pendingStop);
        Thread.sleep(200);
        final int frame = game().frameCounter;
        GameHarness.press(GameHarness.LEFT_SOFT);
        // While paused, the left soft key neither resumes play nor advances any frame.
        assertEquals(frame, game().frameCounter);
        assertTrue(game().pendingStop);
        GameHarness.press(GameHarness.RIGHT_SOFT);
        assertFalse(game().pendingStop);
        GameHarness.waitFor("frames to run again", 2000, new GameHarness.Condition() {
            public boolean holds() {
                return game().frameCounter > frame;
            }
        });
        assertEquals(100, game().phase);
        assertEquals(0, game().screenId);
    }
}
