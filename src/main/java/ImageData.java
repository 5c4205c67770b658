/**
 * Holds indexed image data; lastIndex starts at -1 and cursor at 0, and dirty starts false.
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
