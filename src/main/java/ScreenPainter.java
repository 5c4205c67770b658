/*
 * Renders the game's menu screens from the shared GameState. drawScreen switches on menuState, and
 * on subState for the settings, load and save screens. It builds each screen from a tiled
 * background, translucent bands, stretched dividers, a tiled frame panel, selector arrows and
 * soft-key labels. Selection fields such as rowIndex, menuIndex, subIndex and menuPos choose what
 * is highlighted, while tick and animPhase make the arrows bob. Each call draws in painter's
 * order, so later calls cover earlier ones.
 */
import javax.microedition.lcdui.Image;

/**
 * Draws the game's menu screens, dialogs and status panels.
 */
public final class ScreenPainter {
    /**
     * Source of the graphics context, images, font metrics and selection indexes read by every
     * method; it is set only in the constructor.
     */
    private GameState game;

    public ScreenPainter(GameState game) { this.game = game; }

    // ===== helpers =====
    
    public final void drawSelector(int x, int y, int trans) {
        // Draws the 15x17 cell at the origin of selectorImage, with trans passed on as the
        // transform; callers use 0 and 2 to get the two facing arrows.
        game.drawFrame(game.graphics, game.selectorImage, x, y, 15, 17, 0, 0, trans);
    }

    // Digit strip holds glyphs 1-9 followed by 0; digits are always drawn at y 244.
    private void drawNumber(int value, int srcY, Image img, int dstX, int dstY, boolean showStar) {
        // The strip holds ten glyphs side by side, so each glyph is one tenth of its width.
        int digitW = img.getWidth() / 10;
        int digitH = img.getHeight();
        // Starting at 10000 caps output at five digits: 123456 leaves 12 at the first test, so it
        // prints 2, 3, 4, 5, 6 and the leading 1 is dropped.
        int divisor = 10000, digitCount = 5;
        // Zero is handled apart because the stripping loop would take digitCount down to 0 and
        // draw nothing.
        if (value == 0) digitCount = 1;
        else {
            // Strips leading zeros: for 305 both 305/10000 and 305/1000 are 0, so divisor ends at
            // 100 and digitCount at 3.
            for (int i = 0; i < 5; i++) {
                if (value / divisor == 0) { divisor /= 10; digitCount--; }
                else break;
            }
        }
        for (int i = 0; i < digitCount; i++) {
            int digit;
            if ((digit = value / divisor % 10) == 0) {
                // Digit 0 reads column 9; any other digit d reads column d - 1, so 7 is taken from
                // x 6 * digitW.
                game.drawRegion(digitW * 9, 0, digitW, digitH, dstX + i * digitW, 244, img);
            } else {
                game.drawRegion((digit - 1) * digitW, 0, digitW, digitH, dstX + i * digitW, 244, img);
            }
            // Shrinking divisor makes the next pass pick out the next lower digit.
            divisor /= 10;
        }
        if (showStar) {
            // The star is the 11x11 cell at the origin of arrowImage, placed just after the last
            // digit at dstX + digitCount * digitW.
            game.drawRegion(0, 0, 11, 11, dstX + digitCount * digitW, 244, game.arrowImage);
        }
    }

    // ===== dialogs =====
    
    public final void showConfirmDialog(String title, String yesText, String noText) {
        // A 40-pixel title band at y 82 and an 80-pixel body at y 122, each with its own
        // translucent colour.
        game.fillRectColor(12, 82, 216, 40, -1304100864);
        game.fillRectColor(12, 122, 216, 80, -1308622848);
        // Centres the title in its band: with fontHeight 16 the y is 82 + (24 >> 1) = 94.
        game.drawText(title, 999, 82 + (40 - game.fontHeight >> 1), 15269888, 16777215, 20);
        drawDivider(14, 121, 211);
        // These start as the colours for yes highlighted and no dimmed.
        int yesOutline = 15269888, yesColor = 16764490, noOutline = 4930592, noColor = 11573854, selectorX = 42;
        // When rowIndex is 0 the left (yes) option is highlighted. Any other value swaps the
        // two colour pairs and moves the selector under the right option, at screenWidth - 102.
        if (game.rowIndex != 0) {
            noOutline = 15269888; noColor = 16764490; yesOutline = 4930592; yesColor = 11573854;
            selectorX = game.screenWidth - 40 - 52 - 10;
        }
        // Black 40x28 boxes behind the two options, at x 52 and screenWidth - 92, both centred on
        // y 156.
        game.setColor(0);
        game.fillRect(52, 142, 40, 28);
        game.fillRect(game.screenWidth - 40 - 52, 142, 40, 28);
        // Each label's x is the middle of its box (52 + 20 = 72 on the left).
        game.drawText(yesText, 72, 156 - (game.fontHeight >> 1), yesOutline, yesColor, 17);
        game.drawText(noText, game.screenWidth - 40 - 52 + 20, 156 - (game.fontHeight >> 1), noOutline, noColor, 17);
        // The left arrow sits at selectorX and the right arrow 44 pixels further on. On ticks 3 to
        // 5 of each six-tick cycle both move one pixel outward.
        drawSelector(selectorX + game.leftArrowOffsets[game.animPhase] + (game.tick % 6 > 2 ? -1 : 0), 148, 0);
        drawSelector(selectorX + 50 - 6 + game.rightArrowOffsets[game.animPhase] + (game.tick % 6 > 2 ? 1 : 0), 148, 2);
        // Six rows of 24 pixels starting at y 70, so the bottom edge cells land at y 70 + 5 * 24 =
        // 190.
        drawPanel(0, 70, 10, 6);
        game.drawLeftKey("\u786e\u5b9a");
        game.drawRightKey("\u8fd4\u56de");
    }

    /**
     * Draws the same layout as showConfirmDialog line for line, so any change to one layout must
     * be copied to the other or the two dialogs will drift apart.
     */
    public final void showConfirmDialogAlt(String title, String yesText, String noText) {
        game.fillRectColor(12, 82, 216, 40, -1304100864);
        game.fillRectColor(12, 122, 216, 80, -1308622848);
        game.drawText(title, 999, 82 + (40 - game.fontHeight >> 1), 15269888, 16777215, 20);
        drawDivider(14, 121, 211);
        int yesOutline = 15269888, yesColor = 16764490, noOutline = 4930592, noColor = 11573854, selectorX = 42;
        // This is the same layout as showConfirmDialog, except the highlight follows menuIndex
        // instead of rowIndex.
        if (game.menuIndex != 0) {
            noOutline = 15269888; noColor = 16764490; yesOutline = 4930592; yesColor = 11573854;
            selectorX = game.screenWidth - 40 - 52 - 10;
        }
        game.setColor(0);
        game.fillRect(52, 142, 40, 28);
        game.fillRect(game.screenWidth - 40 - 52, 142, 40, 28);
        game.drawText(yesText, 72, 156 - (game.fontHeight >> 1), yesOutline, yesColor, 17);
        game.drawText(noText, game.screenWidth - 40 - 52 + 20, 156 - (game.fontHeight >> 1), noOutline, noColor, 17);
        drawSelector(selectorX + game.leftArrowOffsets[game.animPhase] + (game.tick % 6 > 2 ? -1 : 0), 148, 0);
        drawSelector(selectorX + 50 - 6 + game.rightArrowOffsets[game.animPhase] + (game.tick % 6 > 2 ? 1 : 0), 148, 2);
        drawPanel(0, 70, 10, 6);
        game.drawLeftKey("\u786e\u5b9a");
        game.drawRightKey("\u8fd4\u56de");
    }

    public final void showMessage(String msg, boolean showIcon) {
        // One 120-pixel band from y 82 with a black strip from y 122 to 162 for the message.
        game.fillRectColor(12, 82, 216, 120, -1308622848);
        game.setColor(0);
        game.fillRect(12, 122, 216, 40);
        drawPanel(0, 70, 10, 6);
        if (showIcon) {
            // Puts the icon just left of the centred text: the text's left edge is (screenWidth -
            // textWidth) / 2, minus the icon width.
            game.drawImage(game.coinIcon, (game.screenWidth - game.textWidth(msg) >> 1) - game.coinIcon.getWidth(), 122, 0);
        }
        // With fontHeight 16 the text lands at y 70 + 64 = 134, inside the black strip.
        game.drawText(msg, game.screenWidth >> 1, 70 + (144 - game.fontHeight >> 1), 8847360, 16764490, 17);
    }

    public final void showSaveInfo() {
        game.fillRectColor(12, 82, 216, 40, -1304100864);
        game.fillRectColor(12, 122, 216, 80, -1308622848);
        game.drawText("\u8bfb\u53d6\u8fdb\u5ea6", 999, 82 + (40 - game.fontHeight >> 1), 15269888, 16777215, 20);
        drawDivider(14, 121, 211);
        drawPanel(0, 70, 10, 6);
        // Only entries 2 and 3 are read below, as outline and fill colours for the labels.
        int[] colors = { 9895958, 16777215, 7492384, 16762218, 3289650, 10395294, 9533014, 2621440 };
        // top is derived from screenHeight and left from screenWidth, and they are used that way below.
        // Swapping them moves the block.
        int top = (game.screenHeight - 110 >> 1) - 15;
        int left = (game.screenWidth - 200 >> 1) - 10 + 30;
        String[] labels = { "\u7b49\u7ea7\uff1a", "\u65f6\u95f4\uff1a", "\u5730\u70b9\uff1a" };
        for (int i = 0; i < 3; i++) {
            // The rows are fontHeight + 2 apart; the third uses << 1 to get twice that step, since
            // the shift binds after the addition.
            game.drawText(labels[0], left + 10, top + 45, colors[2], colors[3], 0);
            game.drawText(labels[1], left + 10, top + 45 + (game.fontHeight + 2), colors[2], colors[3], 0);
            game.drawText(labels[2], left + 10, top + 45 + (game.fontHeight + 2 << 1), colors[2], colors[3], 0);
        }
        for (int i = 0; i < 1; i++) {
            // The first status icon sits right after the first label's text on the same row.
            game.drawImage(left + 10 + game.textWidth(labels[0]), top + 45, game.statusIcons[0], 20);
        }
        game.drawLeftKey("\u786e\u5b9a");
        game.drawRightKey("\u8fd4\u56de");
    }

    public final void showItemList(String title) {
        // The background is tiled with one extra row and column so a partial tile covers the
        // remainder: 240 / 64 + 1 gives 4 columns covering 256 pixels.
        int tileW = game.backgroundImage.getWidth();
        int tileH = game.backgroundImage.getHeight();
        int rows = game.screenHeight / tileH + 1;
        int cols = game.screenWidth / tileW + 1;
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                game.drawImage(game.backgroundImage, c * tileW, r * tileH, 20);
            }
        }
        game.fillRectColor(12, 37, 216, 40, -1304100864);
        game.fillRectColor(12, 77, 216, 200, -1308622848);
        game.drawText(title, 999, 37 + (40 - game.fontHeight >> 1), 15269888, 16777215, 20);
        drawDivider(14, 76, 211);
        drawDivider(14, 242, 211);
        drawSelector(45, 249, 2);
        drawSelector(game.screenWidth - 45 - 16, 249, 0);
        drawPanel(0, 25, 10, 11);
        // Scroll position, page size and item images are all read through menuScreen's own game
        // reference.
        GameRef2 ref = game.menuScreen;
        int x = 40, y = 83;
        int startIdx = ref.game.scrollOffset;
        // The end index is clamped to itemCount: offset 8, pageRows 6 and 10 items give 10 rather
        // than 14.
        int endIdx = ref.game.scrollOffset + ref.game.pageRows >= ref.game.itemCount ? ref.game.itemCount : ref.game.scrollOffset + ref.game.pageRows;
        ref.game.resetClip(false);
        for (int i = startIdx; i < endIdx; i++) {
            // This assignment leaves currentItemImage holding the last visible item's image after
            // the loop.
            ref.game.currentItemImage = ref.game.itemImages[i];
            ref.game.setColor(16762218);
            // Rows are placed relative to startIdx, so the first visible item is always at y 83,
            // with fontHeight + 2 between rows.
            ref.game.drawImage(ref.game.currentItemImage, x, y + (i - startIdx) * (ref.game.fontHeight + 2), 20);
        }
        game.drawLeftKey("\u786e\u5b9a");
        game.drawRightKey("\u8fd4\u56de");
    }

    public final void drawScreen() {
        // Any menuState not listed draws nothing in the switch but still gets the header drawn
        // after it.
        switch (game.menuState) {
            case -1: // 主菜单
                drawBackground();
                // Five columns 44, 42, 42, 42 and 44 pixels wide, alternating two fills from x 13
                // to x 227.
                game.fillRectColor(13, 62, 44, 144, -1308622848);
                game.fillRectColor(57, 62, 42, 144, -1304100864);
                game.fillRectColor(99, 62, 42, 144, -1308622848);
                game.fillRectColor(141, 62, 42, 144, -1304100864);
                game.fillRectColor(183, 62, 44, 144, -1308622848);
                // Centres on (screenWidth - 32) / 2, which is 104 for a 240-wide screen. Items are
                // 42 pixels apart, and items 1 and 3 sit 16 pixels lower.
                drawMenuItem(0, (game.screenWidth - 32 >> 1) - 84, 86);
                drawMenuItem(1, (game.screenWidth - 32 >> 1) - 42, 102);
                drawMenuItem(2, game.screenWidth - 32 >> 1, 86);
                drawMenuItem(3, (game.screenWidth - 32 >> 1) + 42, 102);
                drawMenuItem(4, (game.screenWidth - 32 >> 1) + 84, 86);
                // Icons sit one pixel left of the column boundaries at 57, 99, 141 and 183.
                game.drawImage(game.itemIcon, 56, 78, 0);
                game.drawImage(game.itemIcon, 98, 94, 0);
                game.drawImage(game.itemIcon, 140, 94, 0);
                game.drawImage(game.itemIcon, 182, 78, 0);
                drawPanel(0, 50, 10, 7);
                game.drawLeftKey("\u786e\u5b9a");
                game.drawRightKey("\u8fd4\u56de");
                break;
            case 0: // 选择关卡
                // Tiles the background the same way as drawBackground. The bars differ: a 32-pixel
                // bottom bar with a 40-pixel band above it, from screenHeight - 72.
                int bw = game.backgroundImage.getWidth();
                int bh = game.backgroundImage.getHeight();
                int brows = game.screenHeight / bh + 1;
                int bcols = game.screenWidth / bw + 1;
                for (int r = 0; r < brows; r++) {
                    for (int c = 0; c < bcols; c++) {
                        game.drawImage(game.backgroundImage, c * bw, r * bh, 20);
                    }
                }
                game.setColor(0);
                game.fillRect(0, 0, game.screenWidth, 24);
                drawDivider(0, 22, game.screenWidth);
                game.fillRect(0, game.screenHeight - 32, game.screenWidth, 32);
                game.fillRectColor(0, game.screenHeight - 72, game.screenWidth, 40, -1304100864);
                drawDivider(0, game.screenHeight - 34, game.screenWidth);
                drawDivider(0, game.screenHeight - 72, game.screenWidth);
                int cx = game.screenWidth >> 1;
                int cy = (game.screenHeight >> 1) - 20;
                // A 120x120 translucent square centred on (cx, cy) behind the selected slot's
                // title.
                game.fillRectColor(cx - 60, cy - 60, 120, 120, -1304100864);
                // screenTitles is indexed by rowIndex, so it needs an entry for each of the eight
                // slots.
                game.drawText(game.screenTitles[game.rowIndex], 999, cy - 8, 15269888, 16777215);
                // 8个关卡槽位
                drawSlot((game.screenWidth >> 1) - 66 - 31, 40, 0, game.level >= game.levelRequirements[0]);
                // Each slot's x is its column centre minus 31. A slot is drawn unlocked once level
                // reaches its entry in levelRequirements.
                drawSlot((game.screenWidth >> 1) - 31, 50, 1, game.level >= game.levelRequirements[1]);
                drawSlot((game.screenWidth >> 1) + 66 - 31, 40, 2, game.level >= game.levelRequirements[2]);
                drawSlot((game.screenWidth >> 1) - 80 - 31, 115, 3, game.level >= game.levelRequirements[3]);
                drawSlot((game.screenWidth >> 1) + 80 - 31, 115, 4, game.level >= game.levelRequirements[4]);
                drawSlot((game.screenWidth >> 1) - 66 - 31, 186, 5, game.level >= game.levelRequirements[5]);
                drawSlot((game.screenWidth >> 1) - 31, 176, 6, game.level >= game.levelRequirements[6]);
                drawSlot((game.screenWidth >> 1) + 66 - 31, 186, 7, game.level >= game.levelRequirements[7]);
                game.drawAnimFrame(game.graphics, game.frameSprites[0], 0, 26, 257);
                // rowIndex values 0 to 3 use a frame at y 80, values 4 and 5 a frame at y
                // 100, and values 6 and 7 show a text line instead. frameSprites needs at least 6
                // entries.
                if (game.rowIndex <= 3) {
                    // The + 1 keeps frameSprites[0] as the base frame drawn above; rowIndex 5
                    // reads frameSprites[6].
                    game.drawAnimFrame(game.graphics, game.frameSprites[game.rowIndex + 1], 0, 80, 255);
                } else if (game.rowIndex <= 5) {
                    game.drawAnimFrame(game.graphics, game.frameSprites[game.rowIndex + 1], 0, 100, 255);
                } else if (game.rowIndex == 6) {
                    game.drawText("*\u6fc0\u6d3b+4\u4e2a\u968f\u673a\u6309\u952e", 80, 260, 0, 16777215);
                } else if (game.rowIndex == 7) {
                    game.drawText("#\u6fc0\u6d3b+4\u4e2a\u968f\u673a\u6309\u952e", 80, 260, 0, 16777215);
                }
                // This screen shows only the right soft key.
                game.drawRightKey("\u8fd4\u56de");
                break;
            case 1: // 任务
                drawBackground();
                game.fillRectColor(12, 82, 216, 40, -1304100864);
                game.fillRectColor(12, 122, 216, 128, -1308622848);
                game.drawText("\u4efb\u52a1", 999, 82 + (40 - game.fontHeight >> 1), 15269888, 16777215, 20);
                drawDivider(14, 121, 211);
                drawDivider(14, 215, 211);
                // Arrows are shown only when the list can scroll in at least one direction.
                if (game.canScrollUp() || game.canScrollDown()) {
                    drawSelector(45, 222, 2);
                    drawSelector(game.screenWidth - 45 - 16, 222, 0);
                }
                drawPanel(0, 70, 10, 8);
                game.drawTextLines(27, 128, 80);
                game.drawLeftKey("\u786e\u5b9a");
                game.drawRightKey("\u8fd4\u56de");
                break;
            case 2: // 状态
                drawBackground();
                // Index 1 of each hero array is shown as the value and index 0 as the maximum.
                // Rows are 32 pixels apart, from y 61 to 189.
                drawStatBar("\u547d", game.hero.hp[1], game.hero.hp[0], 36, true, 16711680, 8716288, 118, 61);
                drawStatBar("\u4f53", game.hero.mp[1], game.hero.mp[0], -54, true, 1678746, 873040, 136, 93);
                drawStatBar("\u6597", game.hero.energyGauge[1], game.hero.energyGauge[0], 54, true, 11307346, 5916459, 136, 125);
                // Level passes max -1 and hasValue false, so it gets no bar and no "/max" part.
                drawStatBar("\u7b49\u7ea7", game.level, -1, -54, false, 0, 0, 136, 157);
                // Offset 15 with x 15 starts this band at x 0.
                drawStatBar("\u7ecf\u9a8c", game.hero.experience[1], game.hero.experience[0], 15, false, 0, 0, 15, 189);
                int[] statColors = { 4989696, 16750651, 9980179, 16777215 };
                String[] statLabels = { "\u653b\u51fb", "\u9632\u5fa1", "\u56de\u907f", "\u66b4\u51fb" };
                for (int i = 0; i < statLabels.length; i++) {
                    // Label centres at fifths of the width: 48, 96, 144 and 192 on a 240-wide
                    // screen.
                    int sx = game.screenWidth / 5 * (i + 1);
                    game.drawText(statLabels[i], sx, 244 - game.fontHeight - 2, statColors[2], statColors[3], 17);
                    // Each number starts at its centred label's left edge. Dodge and crit are
                    // divided by 10 and drawn with the star.
                    if (i == 0) drawNumber(game.attack, 1, game.numberImage, sx - (game.textWidth(statLabels[i]) >> 1), 244, false);
                    else if (i == 1) drawNumber(game.defense, 1, game.numberImage, sx - (game.textWidth(statLabels[i]) >> 1), 244, false);
                    else if (i == 2) drawNumber(game.dodge / 10, 1, game.numberImage, sx - (game.textWidth(statLabels[i]) >> 1), 244, true);
                    else if (i == 3) drawNumber(game.crit / 10, 1, game.numberImage, sx - (game.textWidth(statLabels[i]) >> 1), 244, true);
                }
                for (int i = 0; i < 7; i++) game.drawImage(game.frameCell, 82 + i * 24, 43, 0);
                for (int i = 0; i < 10; i++) game.drawImage(game.frameCell, i * 24, 206, 0);
                game.drawAnimFrame(game.graphics, game.bigIcon, 0, -10, 45);
                game.drawLeftKey("\u786e\u5b9a");
                game.drawRightKey("\u8fd4\u56de");
                break;
            case 3: // 设置
                switch (game.subState) {
                    case 0:
                        drawBackground();
                        int[] btnX = { 12, 12, 12 };
                        int[] btnY = { 82, 122, 162 };
                        String[] btnLabels = { "\u58f0\u97f3\u8bbe\u7f6e", "\u6e38\u620f\u8bf4\u660e", "\u8fd4\u56de\u4e3b\u83dc\u5355" };
                        for (int i = 0; i < 3; i++) {
                            // Centres a label five fontHeights wide: (240 - 80) / 2 = 80 with
                            // fontHeight 16. All three rows get the same x.
                            btnX[i] = game.screenWidth - game.fontHeight * 5 >> 1;
                            // Only the row at subIndex gets the bright band and text colours.
                            if (i != game.subIndex) {
                                game.fillRectColor(12, 82 + i * 40, 216, 40, -1308622848);
                                game.drawText(btnLabels[i], 999, btnY[i] + (40 - game.fontHeight >> 1), 4930592, 11573854, 20);
                            } else {
                                game.fillRectColor(12, 82 + i * 40, 216, 40, -1304100864);
                                game.drawText(btnLabels[i], 999, btnY[i] + (40 - game.fontHeight >> 1), 15269888, 16777215, 20);
                            }
                        }
                        drawDivider(14, 121, 211);
                        drawDivider(14, 161, 211);
                        // The arrows sit 30 pixels left of the label and fontHeight * 5 + 14 to
                        // its right, 11 pixels below the row top.
                        drawSelector(btnX[game.subIndex] - 30 + game.leftArrowOffsets[game.animPhase] + (game.tick % 6 > 2 ? -1 : 0), btnY[game.subIndex] + 11, 0);
                        drawSelector(btnX[game.subIndex] + game.fontHeight * 5 + 14 + game.rightArrowOffsets[game.animPhase] + (game.tick % 6 > 2 ? 1 : 0), btnY[game.subIndex] + 11, 2);
                        drawPanel(0, 70, 10, 6);
                        game.drawLeftKey("\u786e\u5b9a");
                        game.drawRightKey("\u8fd4\u56de");
                        break;
                    // subState 2 reuses the item list under a fixed title.
                    case 2: showItemList("\u6e38\u620f\u8bf4\u660e"); break;
                    case 1:
                        drawBackground();
                        showConfirmDialog("\u58f0\u97f3\u8bbe\u7f6e", "\u5f00", "\u5173");
                        break;
                }
                break;
            case 4: // 读取
                switch (game.subState) {
                    case 0: drawBackground(); showSaveInfo(); break;
                    case 1: drawBackground(); showConfirmDialog("\u662f\u5426\u8bfb\u53d6\uff1f", "\u662f", "\u5426"); break;
                    case 2: drawBackground(); showMessage("\u7a7a\u5b58\u6863", true); break;
                }
                break;
            case 6: // 存储
                showSaveInfo();
                switch (game.subState) {
                    case 1: drawBackground(); showConfirmDialog("\u662f\u5426\u5b58\u50a8\uff1f", "\u662f", "\u5426"); break;
                    case 2: drawBackground(); showMessage("\u4f60\u5df2\u5b58\u50a8\u6210\u529f", true); break;
                }
                break;
            case -2: // 加载中
                String loadText = "\u8f7d\u5165\u4e2d";
                // Centres the text on both axes, measuring it with the font's stringWidth.
                game.drawText(loadText, game.screenWidth - game.font.stringWidth(loadText) >> 1, game.screenHeight - game.fontHeight >> 1, 0, 16777215);
                break;
        }
        // The header is drawn on every state except loading and the main menu. It uses the same
        // menuPos frame the main menu highlights.
        if (game.menuState != -2 && game.menuState != -1) {
            game.drawImage(game.headerIcon, game.screenWidth, 10, 24);
            game.drawFrame(game.screenWidth - 40, 2, 32, 64, game.menuPos, game.slotsImage);
        }
    }

    // ===== sub-draw helpers =====
    
    public final void drawDivider(int x, int y, int width) {
        // Below 72 pixels nothing is drawn, since the two 36-pixel end caps alone need 72.
        if (width < 72) return;
        if (width < 211) {
            // Left cap, a stretch of source from x 36, and the right cap from source x 175. Width
            // 100 gives a 28-pixel middle at x + 36 and the cap at x + 64.
            game.drawRegion(0, 0, 36, 2, x, y, game.dividerImage);
            game.drawRegion(36, 0, width - 72, 2, x + 36, y, game.dividerImage);
            game.drawRegion(175, 0, 36, 2, x + width - 36, y, game.dividerImage);
            return;
        }
        if (width == 211) {
            // At exactly 211 the whole image is drawn as is, since its two caps span 0 to 36 and
            // 175 to 211.
            game.drawImage(game.dividerImage, x, y, 0);
            return;
        }
        // Wider: the first 175 pixels as is, a filler of width - 211 from source x 36, then the
        // cap. Width 240 gives a 29-pixel filler at x + 175 and the cap at x + 204.
        game.drawRegion(0, 0, 175, 2, x, y, game.dividerImage);
        game.drawRegion(36, 0, width - 211, 2, x + 175, y, game.dividerImage);
        game.drawRegion(175, 0, 36, 2, x + width - 36, y, game.dividerImage);
    }

    private void drawPanel(int x, int y, int width, int height) {
        // Heights of 4 or less draw nothing.
        if (height <= 4) return;
        // Corner pieces are drawn at x 0 and again at x 192 with transform 2 for the right side.
        // The bottom pieces start two 24-pixel rows above the panel's end.
        game.drawImage(game.frameTop, 0, y, 0);
        GameState.drawSpriteAt(game.graphics, game.frameTop, 192, y, 2);
        game.drawImage(game.frameBottom, 0, y + (height - 2) * 24, 0);
        GameState.drawSpriteAt(game.graphics, game.frameBottom, 192, y + (height - 2) * 24, 2);
        // Six cells from x 48 to 168 fill the top and bottom edges between the corners.
        for (int i = 0; i < 6; i++) {
            game.drawImage(game.frameCell, 48 + i * 24, y, 0);
            game.drawImage(game.frameCell, 48 + i * 24, y + height * 24 - 24, 0);
        }
        // Side pieces fill the middle rows: height 6 gives two rows at y + 48 and y + 72.
        for (int i = 0; i < height - 4; i++) {
            game.drawImage(game.frameSide, 0, y + 48 + i * 24, 0);
            GameState.drawSpriteAt(game.graphics, game.frameSide, 216, y + 48 + i * 24, 2);
        }
    }

    public final void drawBackground() {
        int tw = game.backgroundImage.getWidth();
        int th = game.backgroundImage.getHeight();
        int rows = game.screenHeight / th + 1;
        int cols = game.screenWidth / tw + 1;
        for (int r = 0; r < rows; r++)
            for (int c = 0; c < cols; c++)
                game.drawImage(game.backgroundImage, c * tw, r * th, 20);
        // A black top bar 24 pixels high with a divider at y 22, and a black bottom bar 61 pixels
        // high with a divider on its top edge.
        game.setColor(0);
        game.fillRect(0, 0, game.screenWidth, 24);
        drawDivider(0, 22, game.screenWidth);
        game.fillRect(0, game.screenHeight - 61, game.screenWidth, 61);
        drawDivider(0, game.screenHeight - 61, game.screenWidth);
    }

    private void drawMenuItem(int idx, int cx, int cy) {
        // The selected item gets the 17x17 selector cell from source x 15 beneath it. It bobs by
        // slotBobOffsets[slotBobIndex]; the other items stay still.
        if (idx == game.menuPos) game.drawRegion(15, 0, 17, 17, cx + 8, cy + 75, game.selectorImage, 20);
        game.drawFrame(cx, cy + (idx == game.menuPos ? game.slotBobOffsets[game.slotBobIndex] : (byte) 0), 32, 64, idx, game.slotsImage);
    }

    private void drawStatBar(String name, int value, int max, int offset, boolean hasValue, int fillColor, int trackColor, int x, int y) {
        int bgColor;
        // A positive offset picks the first band colour and a negative one the other; zero draws
        // no band.
        if (offset > 0) {
            bgColor = -1308622848;
        } else {
            bgColor = -1304100864;
        }
        if (offset != 0) {
            int absOffset = Math.abs(offset);
            // The clip is reset to the full screen before each band, so no clip left by earlier
            // drawing cuts the band short.
            game.setClip(0, 0, game.screenWidth, game.screenHeight);
            // The band runs from x - |offset| to the right edge, 32 pixels tall from y - 4. For x
            // 136 and offset -54 it starts at 82.
            game.fillRectColor(x - absOffset, y - 4, game.screenWidth - x + absOffset, 32, bgColor);
        }
        game.drawImage(game.statBarFrame, x, y + 3, 0);
        game.setColor(0);
        // A black 103x6 trough under the bar.
        game.fillRect(x, y + 17, 103, 6);
        if (hasValue) {
            // The 73-pixel bar starts 16 pixels past the label's text.
            int barX = x + 6 + game.textWidth(name) + 10;
            int barY = y + 7 + 12, barW = 73;
            game.setColor(trackColor);
            game.fillRect(barX, barY, barW, 2);
            game.setColor(fillColor);
            // Integer math: value 50 of max 100 fills 36 pixels. With hasValue true, max must not
            // be 0 or the division throws.
            game.fillRect(barX, barY, (value * barW) / max, 2);
        }
        // The level label is indented 3 pixels instead of 6.
        if (name.equals("\u7b49\u7ea7")) {
            x += 3;
            game.drawText(name, x, y + 5, 4989696, 16750651);
        } else {
            x += 6;
            game.drawText(name, x, y + 5, 4989696, 16750651);
        }
        // Experience and level values are drawn 2 pixels further left and 5 lower.
        if (name.equals("\u7ecf\u9a8c") || name.equals("\u7b49\u7ea7")) { x -= 2; y += 5; }
        int valX = x + (game.textWidth(name) + 13);
        // The returned width places the separator right after the value.
        int valW = game.drawNumber(game.digitsImage, value, valX, y + 5, 8, 12);
        if (max != -1) {
            valX += valW + 1;
            // The separator is the 5x11 cell at x 11 of arrowImage, just right of the star cell.
            game.drawRegion(11, 0, 5, 11, valX, y + 5, game.arrowImage);
            valX += 6;
            game.drawNumber(game.digitsImage, max, valX, y + 5, 8, 12);
        }
        // valX was not advanced for level because max is -1. So the suffix goes valW + 2 past the
        // value's start.
        if (name.equals("\u7b49\u7ea7") && value == 30) {
            game.setColor(16711680);
            game.drawString("(\u6ee1\u7ea7)", valX + (valW + 2), y + 5, 20);
        }
    }

    private void drawSlot(int x, int y, int idx, boolean unlocked) {
        game.drawImage(game.slotBackground, x, y, 20);
        // The slot at rowIndex gets the highlight and a selector 7 pixels above it, which rises 1
        // pixel on ticks 3 to 5.
        if (idx == game.rowIndex) {
            game.drawImage(game.slotHighlight, x, y, 20);
            game.drawFrame(game.graphics, game.selectorImage, x, y - 7 + (game.tick % 6 > 2 ? -1 : 0), 17, 17, 15, 0, 1);
        }
        if (unlocked) {
            // Each slotSprites row holds source x, y, width and height, then the destination
            // offsets from the slot's corner.
            game.drawRegion(game.slotSprites[idx][0], game.slotSprites[idx][1], game.slotSprites[idx][2], game.slotSprites[idx][3], x + game.slotSprites[idx][4], y + game.slotSprites[idx][5], game.slotOverlay);
        } else {
            game.drawRegion(game.slotSprites[idx][0], game.slotSprites[idx][1], game.slotSprites[idx][2], game.slotSprites[idx][3], x + game.slotSprites[idx][4], y + game.slotSprites[idx][5], null);
        }
        if (!unlocked) game.drawImage((Image) null, x + 21, y + 14, 20);
    }
}
