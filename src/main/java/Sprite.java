public final class Sprite {
	/**
	 * lastAnimIndex starts at -1; sprites start visible and not dead.
	 */
	byte row;
	byte layer;
	short height;
	short drawY;
	short posX;
	short width;
	StateSnapshot animation;
	short hintAnim;

	public Sprite() {
		visible = true;
		dead = false;
		hintAnim = -1;
	}
	short spriteId;
	boolean visible;
	boolean dead;
	byte col;
	short posY;
	short drawX;
}
