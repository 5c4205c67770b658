/*
 * Lays out dialog text page by page for a box of game.boxLines lines and places that box on
 * screen. The text comes from segmentParts, one string per segment, with parallel arrays giving
 * each segment's map, npc, effect and placement. layoutLines walks these segments using pageStart
 * and nextPageStart, and fills lines, the per-line option ids and the colour runs. While options
 * are shown, game.mode is 411, and selectNext, selectPrevious and takeSelection move and read the
 * choice. reset clears the state and sets mode 401, which layoutLines tests before placing the
 * box.
 */
import java.util.Vector;

// 对话框文本排版：按字体宽度把当前段落拆成若干行，并解析 '|'…'^' 选项与 '#RRGGBB' 颜色标记。
public final class ActionQueue {

	GameState game     = null;
	boolean active = false;
	int boxHeight;
	int top;
	int boxWidth;
	int anchorMode;
	int boxX;
	int placement;
	/**
	 * Set to true each time layoutLines places the box while mode is not 401.
	 */
	boolean expressionPending  = true;
	/**
	 * Npc id of the segment the current page follows on from: the previous segment's npc when a
	 * page starts a new segment, otherwise the current segment's npc.
	 */
	short previousNpcId  = -1;
	boolean highlight;
	byte[] portraitTypes;
	short[] portraitIds;
	/**
	 * Parallel per-segment arrays, all indexed by segmentIndex alongside segmentParts.
	 */
	short[] segmentMapIds;
	short[] segmentNpcIds;
	short[] selectionCodes;
	short[] segmentEffects;
	byte[] segmentPlacements;
	byte[] clickable;
	private boolean scrolling            = false;
	private short focusIndex            = -1;
	StringBuffer[] segmentParts;
	int cursor           = 0;
	int segmentIndex     = 0;
	/**
	 * layoutLines keeps laying out pages until lastLaidOutPage catches up with this value.
	 */
	int requestedPage           = 0;
	private int lastLaidOutPage     = -1;
	private int pageStart             = 0;
	private int nextPageStart          = 0;
	private Vector pendingColors;
	private Vector pendingPositions;
	/**
	 * Hex colour strings paired with colorPositions, which hold the character offset where each
	 * colour starts, counted across the page's lines in order; both are null when the page has no
	 * colour marker.
	 */
	StringBuffer[] colorCodes;
	int[] colorPositions;
	int portraitSide = 0;
	int baseColor = 16777215;
	int currentStringColor = 16777215;
	/**
	 * Option id for each line of the current page, or -1 for a line without an option.
	 */
	int[] selectionIds;
	/**
	 * Line index of the chosen option; layoutLines sets it to -1 until the page yields an option
	 * line.
	 */
	int selectedIndex     = 0;
	int totalChars = 0;
	int lineIndex = 0;
	StringBuffer[] lines;
	int lineOffset = 0;
	int lineLimit = 0;
	/** Box opening style (0 grows over the first characters), centring off, portrait animation frame and loops. */
	int typingMode;
	boolean leftAligned;
	int animFrame;
	int animLoops;

	public ActionQueue(GameState game) {
		this.game = game;
		this.boxWidth = this.game.screenWidth;
		// Lines are stacked with spacing between them but not after the last one, plus padding on
		// both sides; for example fontHeight 14, lineSpacing 2, boxLines 3 and padding 4 give
		// 16*3-2+8 = 54.
		this.boxHeight = (this.game.fontHeight + this.game.lineSpacing) * this.game.boxLines - this.game.lineSpacing + (this.game.padding << 1);
		this.anchorMode = 2;
		this.boxX = 0;
		// The box starts at the bottom edge; layoutLines recomputes its position.
		this.top = this.game.screenHeight - this.boxHeight;
		this.lines = new StringBuffer[this.game.boxLines];
	}

	/**
	 * Each pass lays out one page and bumps lastLaidOutPage, so raising requestedPage by one asks for one
	 * more page. Returns false once the last segment is used up; reset has then cleared
	 * everything.
	 */
	public final boolean layoutLines() {
		// Anchor 0 uses a box 50 px narrower than the screen, which is centred on the speaker
		// further down in this method.
		if (this.anchorMode == 0) {
			this.boxWidth = this.game.screenWidth - 50;
		} else {
			this.boxWidth = this.game.screenWidth;
		}

		boolean hasMoreSegments = true;
		while (this.requestedPage > this.lastLaidOutPage) {
			this.active = true;
			this.lineOffset = 0;
			this.lineIndex = 0;
			int lineCount = this.lines.length;
			this.selectionIds = new int[lineCount];
			this.selectedIndex = -1;
			int lineWidth = 0;
			// Text width left after textMargin is taken on both sides, e.g. boxWidth 240 and
			// margin 8 give 224.
			int maxWidth = this.boxWidth - (this.game.textMargin << 1);
			for (int index = 0; index < lineCount; index++) {
				this.lines[index] = new StringBuffer();
				this.selectionIds[index] = -1;
			}
			this.lastLaidOutPage++;

			this.pageStart = this.nextPageStart;

			int segLength = this.segmentParts[this.segmentIndex].length();
			// The last page ended at the segment's end, so move on to the next segment. An npc id
			// of -1 means the hero receives the effect.
			if (this.pageStart >= segLength) {
				this.pageStart = 0;
				this.nextPageStart = 0;
				this.segmentEffects[this.segmentIndex] = -1;
				if (this.segmentMapIds[this.segmentIndex] == this.game.currentMap) {
					if (this.segmentNpcIds[this.segmentIndex] == -1) {
						this.game.hero.faceTarget = this.segmentEffects[this.segmentIndex];
					} else {
						this.game.entities[this.segmentNpcIds[this.segmentIndex]].hintAnim
								= this.segmentEffects[this.segmentIndex];
					}
				}
				// When no segment follows this one, reset clears everything and sets mode 401, so
				// the box placement below is skipped and false is returned.
				if (this.segmentIndex + 1 >= this.segmentParts.length) {
					hasMoreSegments = false;
					this.reset();
					break;
				}
				this.segmentIndex++;
				if (this.segmentMapIds[this.segmentIndex] == this.game.currentMap) {
					if (this.segmentNpcIds[this.segmentIndex] == -1) {
						this.game.hero.faceTarget = this.segmentEffects[this.segmentIndex];
					} else {
						this.game.entities[this.segmentNpcIds[this.segmentIndex]].hintAnim
								= this.segmentEffects[this.segmentIndex];
					}
				}

				segLength = this.segmentParts[this.segmentIndex].length();
				this.previousNpcId = this.segmentNpcIds[this.segmentIndex - 1];
			} else {
				this.previousNpcId = this.segmentNpcIds[this.segmentIndex];
			}

			int pos = this.pageStart;
			this.pendingColors = new Vector();
			this.pendingPositions = new Vector();

			// The loop stops early when the page runs out of lines; pos then marks where the next
			// page resumes.
			for (; pos < segLength; pos++) {
				char cur;
				if ((cur = this.segmentParts[this.segmentIndex].charAt(pos)) == '\n') {
					this.lineIndex++;
					lineWidth = 0;
					// A newline on the last line ends the page, and pos++ consumes it so the next
					// page does not begin with an empty line.
					if (this.lineIndex >= lineCount) {
						pos++;
						break;
					}
				} else if (cur != '^') {
					if (cur == '|') {
						// '|' 与 '^' 之间是该行选项的编号
						String segment = this.segmentParts[this.segmentIndex].toString();
						// Expects a '^' later in the same segment.
						int nextIdx = segment.indexOf("^", pos);
						String target = segment.substring(pos + 1, nextIdx);
						int line = this.lineIndex;
						// A non-numeric option id becomes -1, which selection skips. The first
						// option line becomes the selection, and mode 411 turns on navigation.
						int value = parseNumber(target);
						this.cursor = this.totalChars;
						if (this.selectedIndex < 0) {
							this.selectedIndex = line;
						}
						this.selectionIds[line] = value;
						this.game.mode = 411;
						this.highlight = false;
						// pos lands on the '^', and the loop's increment steps past it. The marker
						// also ends the line, so the id stays with the line holding the text
						// before it, e.g. "North|3^" gives that line id 3.
						pos = nextIdx;
						this.lineIndex++;
						lineWidth = 0;
						if (this.lineIndex >= lineCount) {
							pos++;
							break;
						}
					} else if (cur == '#' && this.segmentParts[this.segmentIndex].length() - pos >= 7) {
						String displayCode;
						String code = this.segmentParts[this.segmentIndex].toString().substring(pos + 1, pos + 1
								+ 6);
						// Three listed codes are swapped for other display codes; any other code
						// is kept as written.
						if (code.equals("000000")) {
							displayCode = "ffffff";
						}else if (code.equals("0000FF")) {
							displayCode = "00c7dd";
						}else if (code.equals("FF0000")) {
							displayCode = "ff6f2a";
						}else {
							displayCode = code;
						}

						this.pendingPositions.size();
						int offset = 0;
						for (int index = 0; index <= this.lineIndex; index++) {
							offset += this.lines[index].length();
						}
						this.pendingPositions.addElement(new Integer(offset));
						this.pendingColors.addElement(new StringBuffer(displayCode));
						// Skips the six code characters; the loop's increment then moves past the
						// last one.
						pos += 6;
					} else {
						int charWidth = this.game.font.charWidth(cur);
						// A character that would push past maxWidth starts the next line and opens
						// its width, e.g. lineWidth 220 plus a 12 px character is 232 > 224, so
						// the new line starts at 12. Unlike a newline, this character is not
						// consumed when the page is full, so it heads the next page.
						if ((lineWidth += charWidth) > maxWidth) {
							this.lineIndex++;
							lineWidth = charWidth;
							if (this.lineIndex >= lineCount) {
								break;
							}
						}
						this.lines[this.lineIndex].append(cur);
					}
				}
			}
			this.nextPageStart = pos;
			// The last colour of the previous page becomes the starting colour before colorCodes
			// is rebuilt, so colour carries across page breaks.
			if (this.colorCodes != null) {
				this.currentStringColor = Integer.parseInt(this.colorCodes[this.colorCodes.length
						- 1].toString(), 16);
			}
			int totalLines = this.lines.length;
			// Total characters placed on this page, with markers and newlines left out.
			this.totalChars = 0;
			for (int index = 0; index < totalLines; index++) {
				this.totalChars += this.lines[index].length();
			}

			int size;
			// Markers at the same offset collapse into one entry that keeps the last code, e.g.
			// offsets 0, 0, 5 give two entries at 0 and 5; the arrays are then trimmed to that
			// count.
			if ((size = this.pendingColors.size()) > 0) {
				this.colorCodes = new StringBuffer[size];
				this.colorPositions = new int[size];
				int last = -1;
				for (int index = 0; index < size; index++) {
					int position = ((Integer) this.pendingPositions.elementAt(index)).intValue();
					if (last < 0 || position != this.colorPositions[last]) {
						last++;
					}
					if (last >= 0) {
						this.colorPositions[last] = position;
						this.colorCodes[last] = (StringBuffer) this.pendingColors.elementAt(index);
					}
				}
				last++;
				StringBuffer[] names = new StringBuffer[last];
				int[] positions = new int[last];
				for (int index = 0; index < last; index++) {
					names[index] = this.colorCodes[index];
					positions[index] = this.colorPositions[index];
				}
				this.colorCodes = names;
				this.colorPositions = positions;
			} else {
				this.colorCodes = null;
				this.colorPositions = null;
			}
			String firstLine;
			// A first line with a full-width colon that starts with none of the four listed names
			// sets portraitSide 1; continue skips the portraitSide 0 assignment.
			if ((firstLine = this.lines[0].toString()).indexOf("：") != -1) {
				if (!firstLine.startsWith("石破天：") && !firstLine.startsWith("狗杂种：")
						&& !firstLine.startsWith("？？？：") && !firstLine.startsWith("石中玉：")) {
					this.portraitSide = 1;
					continue;
				}
				// A first line without a full-width colon leaves portraitSide as it was.
				this.portraitSide = 0;
			}
		}

		// mode 401 is set by reset; the box is only placed while a dialog is active.
		if (this.game.mode != 401) {
			this.expressionPending = true;
			switch (this.anchorMode) {
				case 0: {
					short npc = this.segmentNpcIds[this.segmentIndex];
					// An npc id of -1 is the hero.
					int targetX = (npc == -1 ? this.game.hero.baseX : this.game.entities[npc].posX) - this.game.cameraX;
					int targetY = (npc == -1 ? this.game.hero.baseY : this.game.entities[npc].posY) - this.game.cameraY;
					this.boxWidth = this.game.screenWidth - 50;
					this.boxHeight = ((this.game.fontHeight + this.game.lineSpacing)
							* this.game.boxLines - this.game.lineSpacing
							+ (this.game.padding << 1));
					// Centres the box on the speaker. Placement 0 puts the box 12 px above the
					// speaker's y, and placement 1 puts its top at that y.
					this.boxX = targetX - (this.boxWidth >> 1);
					this.placement = this.segmentPlacements[this.segmentIndex];
					if (this.placement == 0) {
						this.top = (targetY - this.boxHeight - 12);
					} else if (this.placement == 1) {
						this.top = (targetY);
					}
					// Overflow on the left snaps the box to x 10, and overflow on the right moves
					// it flush to the right edge, e.g. screenWidth 240, boxWidth 190 and target 20
					// give boxX -75, which becomes 10.
					if (this.boxX < 0) {
						this.boxX = 10;
					} else if (this.boxX + this.boxWidth > this.game.screenWidth) {
						this.boxX = this.game.screenWidth
								- this.boxWidth;
					}
					// A box off the top flips below the speaker, and a box off the bottom flips
					// above; the position is not checked again after the flip.
					if (this.top < 0) {
						this.placement = 1;
						this.top = (targetY);
					} else if (this.top
							+ this.boxHeight > this.game.screenHeight) {
						this.placement = 0;
						this.top = ((targetY - this.boxHeight - 12));
					}
					break;
				}
				case 1: {
					this.boxWidth = this.game.screenWidth;
					this.boxHeight = ((this.game.fontHeight + this.game.lineSpacing)
							* this.game.boxLines
							- this.game.lineSpacing + (this.game.padding << 1));
					this.boxX = (0);
					this.top = this.game.screenHeight
							- this.boxHeight;
					break;
				}
				case 2: {
					this.boxWidth = this.game.screenWidth;
					this.boxHeight = (this.game.fontHeight + this.game.lineSpacing)
							* this.game.boxLines
							- this.game.lineSpacing + (this.game.padding << 1);
					this.boxX = (0);
					// The shift applies after the subtraction, so the box is centred vertically,
					// e.g. (320 - 54) >> 1 = 133.
					this.top = this.game.screenHeight
							- this.boxHeight >> 1;
				}
			}
		}
		return hasMoreSegments;
	}

	/**
	 * Clears page, colour, option, animation and portrait state and goes back to the first
	 * segment, leaving mode 401 to mark that no text is shown; the per-segment id and placement
	 * arrays are not cleared.
	 */
	void reset() {
		this.animFrame = 0;
		this.animLoops = 0;
		this.active = false;
		this.anchorMode = -1;
		this.placement = 0;
		this.highlight = false;
		this.cursor = 0;
		this.segmentIndex = 0;
		this.requestedPage = 0;
		this.lastLaidOutPage = -1;
		this.pageStart = 0;
		this.nextPageStart = 0;
		this.pendingColors = null;
		this.pendingPositions = null;
		this.colorCodes = null;
		this.colorPositions = null;
		this.portraitSide = 0;
		this.currentStringColor = 16777215;
		this.portraitTypes = null;
		this.portraitIds = null;
		this.segmentParts = null;
		this.selectionIds = null;
		this.selectedIndex = 0;
		this.totalChars = 0;
		this.lineIndex = 0;
		this.game.mode = 401;
		this.game.dumpType = -100;
		this.scrolling = false;
		this.focusIndex = -1;
	}

	public final int takeSelection() {
		// Reads the id at selectedIndex, so it needs a page that has set an option line; the ids
		// are then wiped and reset ends the text.
		int result = this.selectionIds[this.selectedIndex];
		int index = 0;
		while (index < this.selectionIds.length) {
			this.selectionIds[index] = -1;
			++index;
		}
		this.reset();
		return result;
	}

	/**
	 * Works only in mode 411. Lines with a negative id are skipped, and the selection stops at
	 * the ends with no wrap.
	 */
	public final void selectNext() {
		if (this.game.mode != 411) {
			return;
		}
		int arrayLength = this.selectionIds.length;
		int index = this.selectedIndex + 1;
		while (index < arrayLength) {
			if (this.selectionIds[index] >= 0) {
				this.selectedIndex = (index);
				return;
			}
			++index;
		}
	}

	public final void selectPrevious() {
		if (this.game.mode != 411) {
			return;
		}
		int index = this.selectedIndex - 1;
		while (index >= 0) {
			if (this.selectionIds[index] >= 0) {
				this.selectedIndex = (index);
				return;
			}
			--index;
		}
	}

	/**
	 * Any parse failure, including an empty id, gives -1.
	 */
	private static int parseNumber(String text) {
		int value = -1;
		try {
			value = Integer.parseInt(text);
		} catch (Exception e) {}
		return value;
	}
}
