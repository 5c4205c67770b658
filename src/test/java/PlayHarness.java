/** Play on the first map: a new game from the title, in quiet free play with the hero walked in. */
final class PlayHarness {
    static GameState newGame() throws Exception {
        GameHarness.toTitleMenu();
        GameHarness.press(GameHarness.LEFT_SOFT);
        GameHarness.waitFor("quiet free play on the first map", 20000, new GameHarness.Condition() {
            public boolean holds() {
                GameState g = GameHarness.game();
                return g.phase == 300 && g.mode == 401 && g.hero != null && g.hero.baseX == 24 && g.idleCount > 3;
            }
        });
        return GameHarness.game();
    }
}
