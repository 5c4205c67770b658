/**
 * One key frame of a mix step: its body box and, when hasAttack, an attack box with its power,
 * hit state and push; lastIndex starts at -1 and power at 0, and hasAttack starts false.
 */
public final class ImageData {
	byte mode;
	byte hitState;
	short attackBox [];
	short pushX;
	short bodyBox [];
	short pushY;
	boolean hasAttack;
	short power;
	short lastIndex;

	public ImageData() {
		hasAttack = false;
		power = 0;
		lastIndex = -1;
	}
}
