import javax.microedition.lcdui.Image;

/**
 * Per-picture image data held in parallel arrays, one entry per picture id.
 */
public final class SpriteSheet {

	public short[] picIds;
	public short[] fileOrder;
	public int[] offsets;
	public int[] sizes;
	public short[] count;
	public short[] lastIndex;
	public short[] offsetX;
	public short[] offsetY;
	public short[] clipWidth;
	public short[] clipHeight;
	public short[] clipCount;
	public Image[][] images;
	public boolean[][] needed;
	public byte[] frameCounts;
	public byte[] colorCounts;
	
}
