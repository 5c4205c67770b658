/**
 * Keeps the game state passed to its constructor.
 */
public final class GameRef2 {

    GameState game;

    public GameRef2(GameState state) {
        game = null;
        game = state;
    }
}
