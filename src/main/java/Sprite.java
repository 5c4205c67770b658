/**
 * One placed map sprite: its cell (layer, row, col), pixel and draw positions, size, its own
 * animation state and hint animation. hintAnim starts at -1; sprites start visible and not dead.
 */
public final class Sprite {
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
