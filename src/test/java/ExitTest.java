/*
 * Drives the title menu to its exit entry, opens the confirm screen, backs out once, then confirms
 * and reaches the exit page, whose left soft key ends the game. A listener on MicroEmulator's
 * Message collects every title and text the host shows, so the last wait can search them all as
 * one string.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.util.Vector;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/** 退出游戏 ends the MIDlet, so it runs in a class of its own. */
public class ExitTest {
    @Test
    public void job7ExitConfirmThenExitPageEndsTheLoopAndTheMidlet() throws Exception {
        GameHarness.toTitleMenu();
        final GameState game = GameHarness.game();
        final MainMIDlet midlet = (MainMIDlet) MIDletBridge.getCurrentMIDlet();
        final Vector messages = new Vector();
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable throwable) {
                messages.addElement(title + " " + text);
            }
        });
        // Held for two frames, not pressed: a direction key released within one frame is never
        // seen by the game.
        GameHarness.hold(GameHarness.LEFT);
        assertEquals(7, game.menuIndex);
        GameHarness.press(GameHarness.LEFT_SOFT);
        assertEquals(800, game.screenId);
        // on the confirm screen the left soft key goes back
        GameHarness.press(GameHarness.LEFT_SOFT);
        assertEquals(0, game.screenId);
        // The left soft key reopens the confirm screen (800), and the right soft key confirms it,
        // leading to the exit page (1000).
        GameHarness.press(GameHarness.LEFT_SOFT);
        GameHarness.press(GameHarness.RIGHT_SOFT);
        assertEquals(1000, game.screenId);
        assertNotNull(game.titleImage);
        GameHarness.press(GameHarness.LEFT_SOFT);
        // The exit page releases the music player before the loop ends.
        assertNull(game.midi);
        GameHarness.waitFor("Exit to end the MIDlet", 5000, new GameHarness.Condition() {
            public boolean holds() {
                // Exit sets canvas to null, and notifyDestroyed makes the bridge stop returning
                // this MIDlet.
                return midlet.canvas == null && MIDletBridge.getCurrentMIDlet() != midlet;
            }
        });
        GameHarness.waitFor("the portal URL at the host", 5000, new GameHarness.Condition() {
            public boolean holds() {
                return messages.toString().indexOf("http://go.i139.cn/") >= 0;
            }
        });
    }
}
