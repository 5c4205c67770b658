public final class Sprite {
	/**
	 * lastAnimIndex starts at -1; sprites start visible and not dead.
	 */
	byte frameCount;
	byte direction;
	short timer;
	short offsetY;
	short speed;
	short hitHeight;
	StateSnapshot animation;
	short lastAnimIndex;

	public Sprite() {
		visible = true;
		dead = false;
		lastAnimIndex = -1;
	}
	short spriteId;
	boolean visible;
	boolean dead;
	byte state;
	short hitWidth;
	short offsetX;
}
