/** Play on the first map: a new game from the title, in quiet free play with the hero walked in. */
final class PlayHarness {
    static GameState newGame() throws Exception {
        GameHarness.toTitleMenu();
        GameHarness.press(GameHarness.LEFT_SOFT);
        GameHarness.waitFor("quiet free play on the first map", 20000, new GameHarness.Condition() {
            public boolean holds() {
                GameState g = GameHarness.game();
                // baseX 24 is where the walk-in stops. Requiring idleCount above 3 waits out a few
                // idle frames before the caller's first key.
                return g.phase == 300 && g.mode == 401 && g.hero != null && g.hero.baseX == 24 && g.idleCount > 3;
            }
        });
        return GameHarness.game();
    }

    /** Holds a direction key until the condition holds (at most 20 s), then lets it go. */
    static void walk(int keyCode, String what, GameHarness.Condition until) throws Exception {
        // keyPressed and keyReleased rather than press, so the key stays down for as many frames
        // as the walk needs.
        GameHarness.canvas.keyPressed(keyCode);
        GameHarness.waitFor(what, 20000, until);
        GameHarness.canvas.keyReleased(keyCode);
    }

    /**
     * Presses the key until the condition holds: a press that lands after a frame's key checks is
     * dropped with that frame's keys (GameThread resets them after the logic), as on a phone.
     */
    static void pressUntil(int keyCode, GameHarness.Condition condition) throws Exception {
        // The condition is checked before each press, so no press is sent once it holds; an extra
        // fire would advance a dialog. Ten presses at most.
        for (int i = 0; i < 10 && !condition.holds(); i++) {
            GameHarness.press(keyCode);
        }
        if (!condition.holds()) {
            throw new AssertionError("ten presses of key " + keyCode + " did not take");
        }
    }
}
