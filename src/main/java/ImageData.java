/**
 * Holds indexed image data; lastIndex starts at -1 and cursor at 0, and dirty starts false.
 */
public final class ImageData {
	byte mode;
	byte flags;
	short palette [];
	short rowStride;
	short pixels [];
	short count;
	boolean dirty;
	short cursor;
	short lastIndex;

	public ImageData() {
		dirty = false;
		cursor = 0;
		lastIndex = -1;
	}
}
