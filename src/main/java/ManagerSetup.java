/**
 * Creates five helper objects in a fixed order, each built from the shared GameState and stored
 * back on it.
 */
public final class ManagerSetup
{
	GameState owner = null;
	public ManagerSetup(GameCanvas canvas, GameState gs)
	{
		owner = gs;
		owner.startupScreen = new GameRef(owner);
		owner.menuScreen = new GameRef2(owner);
		owner.uiPainter = new ScreenPainter(owner);
		owner.hudRenderer = new HudRenderer(owner);
		owner.actionQueue = new ActionQueue(owner);
	}
}
