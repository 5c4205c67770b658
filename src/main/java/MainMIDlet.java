import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet entry point. startApp creates the canvas once and runs it on its own thread; the
 * canvas loop sleeps through DelayGameCanvas and calls Exit when it ends.
 */
public final class MainMIDlet extends MIDlet {
    /**
     * Null until the first startApp; Exit sets it back to null so that destroyApp skips shutdown.
     */
    GameCanvas canvas = null;

    public MainMIDlet() {
    }

    /**
     * Called again after every pauseApp; only the first call creates and starts the canvas.
     */
    protected void startApp() {
        if (canvas == null) {
            canvas = new GameCanvas(this, Display.getDisplay(this));
            // The canvas runs its loop on its own thread, so startApp returns without waiting for
            // it.
            new Thread(canvas).start();
        }
    }

    protected void pauseApp() {
    }

    /**
     * Stops the canvas loop. The canvas must have run far enough to own its game state.
     */
    protected void destroyApp(boolean unconditional) {
        if (canvas != null) {
            canvas.shutdown();
        }
    }

    /**
     * Sleeps the calling thread (the canvas loop) for the given number of milliseconds.
     */
    public void DelayGameCanvas(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Ends the MIDlet once the canvas loop has finished. The canvas is already shut down then, so
     * it is dropped first and destroyApp does not stop it a second time.
     */
    public void Exit() {
        canvas = null;
        destroyApp(true);
        notifyDestroyed();
    }
}
