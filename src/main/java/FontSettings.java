import javax.microedition.lcdui.Font;

public class FontSettings
{
	public byte state = 0;
	int offsetX = 0;
	int offsetY = 0;
	int gridWidth = 24;
	int gridHeight = 24;
	private int charWidth = 7;
	int cjkWidth = 14;
	
	int lineHeight = 14;
	int scrollOffset = 0;
	Font smallFont = null;// plain small system font
	Font boldFont = null;// bold large system font
	int padding = 4;
	/**
	 * Copies the default charWidth of 7 at construction; the constructor resets it to the measured
	 * font width.
	 */
	int latinWidth = charWidth;
	int wideWidth = charWidth;
	int step = 1;
	
	public FontSettings()
	{
		smallFont = Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL);
		
		// The bold small font is fetched but not kept.
		Font.getFont(Font.FACE_SYSTEM,Font.STYLE_BOLD,Font.SIZE_SMALL);
		boldFont = Font.getFont(Font.FACE_SYSTEM,Font.STYLE_BOLD,Font.SIZE_LARGE);
		
		// Measured from a single "A", so latinWidth assumes all Latin glyphs share that width.
		charWidth = smallFont.stringWidth("A");
		// width of a CJK glyph in the small font
		cjkWidth = smallFont.stringWidth("\u56fd");
		
		// An odd height is rounded up, so 15 becomes 16.
		lineHeight = smallFont.getHeight();
		// keep the line height even
		if ((lineHeight % 2)==1)
			lineHeight = lineHeight+1;
		
		latinWidth = charWidth;
		wideWidth = cjkWidth;
	}
}
