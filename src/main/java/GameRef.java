/**
 * Holds a reference to the GameState given at construction, readable within the package.
 */
public final class GameRef {
    GameState owner = null;
    public GameRef(GameState gs) {
        owner = gs;
    }
}
