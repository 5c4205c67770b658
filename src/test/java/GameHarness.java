import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game as the host does: MicroEmulator's headless J2SE device runs MainMIDlet in this
 * JVM. Keys go to the canvas as the emulator sends them; the state is read back from GameState.
 */
final class GameHarness {
    /**
     * Key codes as the emulator sends them; digit keys are passed as their chars, such as '0'.
     */
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
    static GameCanvas canvas;

    /** Boots the MIDlet once per JVM (each test class runs in its own JVM) and returns its canvas. */
    static synchronized GameCanvas start() throws Exception {
        if (canvas == null) {
            // records in memory: every test JVM starts with an empty save slot
            Headless.main(new String[] {"--rms", "memory", "--resizableDevice", "240", "320", "--usesystemclassloader", "MainMIDlet"});
            // The loop polls until the canvas is shown and has built managerSetup, since game()
            // reads its owner.
            final long end = System.currentTimeMillis() + 20000;
            while (canvas == null || canvas.managerSetup == null) {
                MIDlet midlet = MIDletBridge.getCurrentMIDlet();
                if (midlet instanceof MainMIDlet && Display.getDisplay(midlet).getCurrent() instanceof GameCanvas) {
                    canvas = (GameCanvas) Display.getDisplay(midlet).getCurrent();
                }
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("the game did not show its canvas");
                }
                Thread.sleep(20);
            }
        }
        return canvas;
    }

    static GameState game() {
        // This is null until start has seen the canvas set up.
        return canvas.managerSetup.owner;
    }

    /** A key pressed and, after a few frames, released, as a player's thumb does. */
    static void press(int keyCode) throws InterruptedException {
        canvas.keyPressed(keyCode);
        // Fixed sleeps, not frames; hold waits on the frame counter for keys that a short press
        // could miss.
        Thread.sleep(120);
        canvas.keyReleased(keyCode);
        Thread.sleep(120);
    }

    /**
     * A direction or fire key held for two frames, then released: keyReleased clears their press
     * flag, so a press released within one frame is never seen by the game.
     */
    static void hold(int keyCode) throws InterruptedException {
        // Counted from the frame current at the press, so two more ticks mean at least one whole
        // frame with the key down.
        final int frame = game().frameCounter;
        canvas.keyPressed(keyCode);
        waitFor("two frames with the key down", 5000, new Condition() {
            public boolean holds() {
                return game().frameCounter - frame >= 2;
            }
        });
        canvas.keyReleased(keyCode);
    }

    /** From the sound prompt (music off) or wherever the title is, to the slid-in title menu. */
    static void toTitleMenu() throws Exception {
        start();
        waitFor("the sound prompt or the title", 20000, new Condition() {
            public boolean holds() {
                // && binds tighter than ||, so this reads as the prompt at stage 1, or either
                // title phase.
                return game().phase == 700 && game().stage == 1 || game().phase == 1100 || game().phase == 100;
            }
        });
        if (game().phase == 700) {
            // Left soft answers the prompt with music off.
            press(LEFT_SOFT);
        }
        waitFor("the title reveal", 20000, new Condition() {
            public boolean holds() {
                return game().phase == 1100 || game().phase == 100;
            }
        });
        if (game().phase == 1100) {
            // Right soft skips the rest of the reveal.
            press(RIGHT_SOFT);
        }
        waitFor("the title menu, slid in", 10000, new Condition() {
            public boolean holds() {
                // Keys sent before the menu reaches offset 9 are not relied on, so the wait goes
                // on until then.
                return game().phase == 100 && game().screenId == 0 && game().slideOffset == 9;
            }
        });
    }

    interface Condition {
        boolean holds();
    }

    /** Waits up to the given time for the condition; fails the test with the message otherwise. */
    static void waitFor(String what, long millis, Condition condition) throws InterruptedException {
        final long end = System.currentTimeMillis() + millis;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            // Polls every 20 ms; the condition reads game state from this thread while the loop
            // runs.
            Thread.sleep(20);
        }
    }
}
