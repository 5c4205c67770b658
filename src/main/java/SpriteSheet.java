import javax.microedition.lcdui.Image;

/**
 * Per-frame sprite data held in parallel arrays, one entry per frame index.
 */
public final class SpriteSheet {

	public short[] frameWidths;
	public short[] frameHeights;
	public int[] frameOffsetX;
	public int[] frameOffsetY;
	public short[] pointX;
	public short[] pointY;
	public short[] hitX;
	public short[] hitY;
	public short[] hurtX;
	public short[] hurtY;
	public short[] anchorOffsets;
	public Image[][] frameImages;
	public boolean[][] frameFlags;
	public byte[] frameSoundIds;
	public byte[] frameDurations;
	
}
