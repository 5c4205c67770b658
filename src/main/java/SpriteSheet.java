import javax.microedition.lcdui.Image;

/**
 * Per-frame sprite data held in parallel arrays, one entry per frame index.
 */
public final class SpriteSheet {

	public short[] pixels;
	public short[] palette;
	public int[] dirty;
	public int[] rowStride;
	public short[] count;
	public short[] lastIndex;
	public short[] offsetX;
	public short[] offsetY;
	public short[] clipWidth;
	public short[] clipHeight;
	public short[] clipCount;
	public Image[][] cursor;
	public boolean[][] flags;
	public byte[] frameCounts;
	public byte[] mode;
	
}
