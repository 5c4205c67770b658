/**
 * Holds the game state and input handler; needsLoad starts true.
 */
public final class StartScreen {
    GameState game=null;
    SoundStateReset input=null;
    boolean needsLoad = true;

    public StartScreen( GameThread thread, GameState state, SoundStateReset input) {
        this.game=state;
        this.input=input;
    }

}
