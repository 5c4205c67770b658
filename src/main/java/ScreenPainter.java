import javax.microedition.lcdui.Image;

/**
 * Draws the game's menu screens, dialogs and status panels.
 */
public final class ScreenPainter {
    private GameState canvas;

    public ScreenPainter(GameState canvas) { this.canvas = canvas; }

    // ===== helpers =====
    
    public final void drawSelector(int x, int y, int trans) {
        canvas.drawFrame(canvas.graphics, canvas.selectorImage, x, y, 15, 17, 0, 0, trans);
    }

    // Digit strip holds glyphs 1-9 followed by 0; digits are always drawn at y 244.
    private void drawNumber(int value, int srcY, Image img, int dstX, int dstY, boolean showStar) {
        int digitW = img.getWidth() / 10;
        int digitH = img.getHeight();
        // At most five digits are shown. For a value of 123456 the digits drawn are 2, 3, 4, 5 and
        // 6.
        int divisor = 10000, digitCount = 5;
        // Zero still draws one glyph. Without this check the loop below would strip every digit
        // and draw nothing.
        if (value == 0) digitCount = 1;
        else {
            // Leading zeros are removed by shrinking the divisor. For 305 the divisor goes 10000,
            // 1000, 100, leaving digitCount 3 and drawing 3, 0, 5.
            for (int i = 0; i < 5; i++) {
                if (value / divisor == 0) { divisor /= 10; digitCount--; }
                else break;
            }
        }
        for (int i = 0; i < digitCount; i++) {
            int digit;
            // Zero is mapped to the last column because the strip starts at 1.
            if ((digit = value / divisor % 10) == 0) {
                canvas.drawRegion(digitW * 9, 0, digitW, digitH, dstX + i * digitW, 244, img);
            } else {
                canvas.drawRegion((digit - 1) * digitW, 0, digitW, digitH, dstX + i * digitW, 244, img);
            }
            divisor /= 10;
        }
        if (showStar) {
            // The 11x11 star is placed directly after the last digit, at dstX + digitCount *
            // digitW.
            canvas.drawRegion(0, 0, 11, 11, dstX + digitCount * digitW, 244, canvas.arrowImage);
        }
    }

    // ===== dialogs =====
    
    public final void showConfirmDialog(String title, String yesText, String noText) {
        canvas.fillRectColor(12, 82, 216, 40, -1304100864);
        canvas.fillRectColor(12, 122, 216, 80, -1308622848);
        canvas.drawText(title, 999, 82 + (40 - canvas.fontHeight >> 1), 15269888, 16777215, 20);
        drawDivider(14, 121, 211);
        int bgColor = 15269888, textColor = 16764490, dimBg = 4930592, dimText = 11573854, selectorX = 42;
        // When selectedIndex is 0 the left (yes) option is highlighted. Any other value swaps the
        // two colour pairs and moves the selector under the right option, at screenWidth - 102.
        if (canvas.rowIndex != 0) {
            dimBg = 15269888; dimText = 16764490; bgColor = 4930592; textColor = 11573854;
            // This is the right box's x (screenWidth - 92) less 10, mirroring the 42 used for the
            // left box at x 52.
            selectorX = canvas.screenWidth - 40 - 52 - 10;
        }
        canvas.setColor(0);
        canvas.fillRect(52, 142, 40, 28);
        canvas.fillRect(canvas.screenWidth - 40 - 52, 142, 40, 28);
        canvas.drawText(yesText, 72, 156 - (canvas.fontHeight >> 1), bgColor, textColor, 17);
        canvas.drawText(noText, canvas.screenWidth - 40 - 52 + 20, 156 - (canvas.fontHeight >> 1), dimBg, dimText, 17);
        // The arrows bob apart by 1 px for the second half of every six-tick cycle. The left arrow
        // moves left and the right arrow moves right.
        drawSelector(selectorX + canvas.leftArrowOffsets[canvas.animPhase] + (canvas.tick % 6 > 2 ? -1 : 0), 148, 0);
        // Transform 2 mirrors the selector so it points the other way. Its offset is selectorX +
        // 44, placing it past the 40-wide box.
        drawSelector(selectorX + 50 - 6 + canvas.rightArrowOffsets[canvas.animPhase] + (canvas.tick % 6 > 2 ? 1 : 0), 148, 2);
        drawPanel(0, 70, 10, 6);
        canvas.drawLeftKey("\u786e\u5b9a");
        canvas.drawRightKey("\u8fd4\u56de");
    }

    public final void showConfirmDialogAlt(String title, String yesText, String noText) {
        canvas.fillRectColor(12, 82, 216, 40, -1304100864);
        canvas.fillRectColor(12, 122, 216, 80, -1308622848);
        canvas.drawText(title, 999, 82 + (40 - canvas.fontHeight >> 1), 15269888, 16777215, 20);
        drawDivider(14, 121, 211);
        int bgColor = 15269888, textColor = 16764490, dimBg = 4930592, dimText = 11573854, selectorX = 42;
        // This is the same layout as showConfirmDialog, except the highlight follows focusRight
        // instead of selectedIndex.
        if (canvas.menuIndex != 0) {
            dimBg = 15269888; dimText = 16764490; bgColor = 4930592; textColor = 11573854;
            selectorX = canvas.screenWidth - 40 - 52 - 10;
        }
        canvas.setColor(0);
        canvas.fillRect(52, 142, 40, 28);
        canvas.fillRect(canvas.screenWidth - 40 - 52, 142, 40, 28);
        canvas.drawText(yesText, 72, 156 - (canvas.fontHeight >> 1), bgColor, textColor, 17);
        canvas.drawText(noText, canvas.screenWidth - 40 - 52 + 20, 156 - (canvas.fontHeight >> 1), dimBg, dimText, 17);
        drawSelector(selectorX + canvas.leftArrowOffsets[canvas.animPhase] + (canvas.tick % 6 > 2 ? -1 : 0), 148, 0);
        drawSelector(selectorX + 50 - 6 + canvas.rightArrowOffsets[canvas.animPhase] + (canvas.tick % 6 > 2 ? 1 : 0), 148, 2);
        drawPanel(0, 70, 10, 6);
        canvas.drawLeftKey("\u786e\u5b9a");
        canvas.drawRightKey("\u8fd4\u56de");
    }

    public final void showMessage(String msg, boolean showIcon) {
        canvas.fillRectColor(12, 82, 216, 120, -1308622848);
        canvas.setColor(0);
        canvas.fillRect(12, 122, 216, 40);
        drawPanel(0, 70, 10, 6);
        if (showIcon) {
            // The icon's right edge touches the left edge of the centred text: x = (screenWidth -
            // textWidth) / 2 - iconWidth.
            canvas.drawImage(canvas.coinIcon, (canvas.screenWidth - canvas.textWidth(msg) >> 1) - canvas.coinIcon.getWidth(), 122, 0);
        }
        // The text is centred vertically within the 144-px band that starts at y 70.
        canvas.drawText(msg, canvas.screenWidth >> 1, 70 + (144 - canvas.fontHeight >> 1), 8847360, 16764490, 17);
    }

    public final void showLoadingProgress() {
        canvas.fillRectColor(12, 82, 216, 40, -1304100864);
        canvas.fillRectColor(12, 122, 216, 80, -1308622848);
        canvas.drawText("\u8bfb\u53d6\u8fdb\u5ea6", 999, 82 + (40 - canvas.fontHeight >> 1), 15269888, 16777215, 20);
        drawDivider(14, 121, 211);
        drawPanel(0, 70, 10, 6);
        int[] colors = { 9895958, 16777215, 7492384, 16762218, 3289650, 10395294, 9533014, 2621440 };
        // x is derived from screenHeight and y from screenWidth, and they are used that way below.
        // Swapping them moves the block.
        int x = (canvas.screenHeight - 110 >> 1) - 15;
        int y = (canvas.screenWidth - 200 >> 1) - 10 + 30;
        String[] labels = { "\u7b49\u7ea7\uff1a", "\u65f6\u95f4\uff1a", "\u5730\u70b9\uff1a" };
        for (int i = 0; i < 3; i++) {
            // Each label row sits fontHeight + 2 below the previous one. The third row uses a
            // shift of 1, which doubles that step.
            canvas.drawText(labels[0], y + 10, x + 45, colors[2], colors[3], 0);
            canvas.drawText(labels[1], y + 10, x + 45 + (canvas.fontHeight + 2), colors[2], colors[3], 0);
            canvas.drawText(labels[2], y + 10, x + 45 + (canvas.fontHeight + 2 << 1), colors[2], colors[3], 0);
        }
        for (int i = 0; i < 1; i++) {
            canvas.drawImage(y + 10 + canvas.textWidth(labels[0]), x + 45, canvas.statusIcons[0], 20);
        }
        canvas.drawLeftKey("\u786e\u5b9a");
        canvas.drawRightKey("\u8fd4\u56de");
    }

    public final void showItemList(String title) {
        int tileW = canvas.backgroundImage.getWidth();
        int tileH = canvas.backgroundImage.getHeight();
        // One extra row and column cover the partial tile at the right and bottom edges when the
        // screen size is not a multiple of the tile size.
        int rows = canvas.screenHeight / tileH + 1;
        int cols = canvas.screenWidth / tileW + 1;
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                canvas.drawImage(canvas.backgroundImage, c * tileW, r * tileH, 20);
            }
        }
        canvas.fillRectColor(12, 37, 216, 40, -1304100864);
        canvas.fillRectColor(12, 77, 216, 200, -1308622848);
        canvas.drawText(title, 999, 37 + (40 - canvas.fontHeight >> 1), 15269888, 16777215, 20);
        drawDivider(14, 76, 211);
        drawDivider(14, 242, 211);
        drawSelector(45, 249, 2);
        drawSelector(canvas.screenWidth - 45 - 16, 249, 0);
        drawPanel(0, 25, 10, 11);
        GameRef2 ref = canvas.menuScreen;
        int x = 40, y = 83;
        int startIdx = ref.game.scrollOffset;
        // The end index is clamped to itemCount, so a scroll window that reaches past the list
        // draws only the items that exist.
        int endIdx = ref.game.scrollOffset + ref.game.pageRows >= ref.game.itemCount ? ref.game.itemCount : ref.game.scrollOffset + ref.game.pageRows;
        ref.game.resetClip(false);
        for (int i = startIdx; i < endIdx; i++) {
            ref.game.currentItemImage = ref.game.itemImages[i];
            ref.game.setColor(16762218);
            // Rows are spaced fontHeight + 2 apart, counted from the first visible item rather
            // than from index 0.
            ref.game.drawImage(ref.game.currentItemImage, x, y + (i - startIdx) * (ref.game.fontHeight + 2), 20);
        }
        canvas.drawLeftKey("\u786e\u5b9a");
        canvas.drawRightKey("\u8fd4\u56de");
    }

    public final void drawScreen() {
        switch (canvas.menuState) {
            case -1: // 主菜单
                drawBackground();
                canvas.fillRectColor(13, 62, 44, 144, -1308622848);
                canvas.fillRectColor(57, 62, 42, 144, -1304100864);
                canvas.fillRectColor(99, 62, 42, 144, -1308622848);
                canvas.fillRectColor(141, 62, 42, 144, -1304100864);
                canvas.fillRectColor(183, 62, 44, 144, -1308622848);
                drawMenuItem(0, (canvas.screenWidth - 32 >> 1) - 84, 86);
                drawMenuItem(1, (canvas.screenWidth - 32 >> 1) - 42, 102);
                drawMenuItem(2, canvas.screenWidth - 32 >> 1, 86);
                drawMenuItem(3, (canvas.screenWidth - 32 >> 1) + 42, 102);
                drawMenuItem(4, (canvas.screenWidth - 32 >> 1) + 84, 86);
                canvas.drawImage(canvas.itemIcon, 56, 78, 0);
                canvas.drawImage(canvas.itemIcon, 98, 94, 0);
                canvas.drawImage(canvas.itemIcon, 140, 94, 0);
                canvas.drawImage(canvas.itemIcon, 182, 78, 0);
                drawPanel(0, 50, 10, 7);
                canvas.drawLeftKey("\u786e\u5b9a");
                canvas.drawRightKey("\u8fd4\u56de");
                break;
            case 0: // 选择关卡
                int bw = canvas.backgroundImage.getWidth();
                int bh = canvas.backgroundImage.getHeight();
                int brows = canvas.screenHeight / bh + 1;
                int bcols = canvas.screenWidth / bw + 1;
                for (int r = 0; r < brows; r++) {
                    for (int c = 0; c < bcols; c++) {
                        canvas.drawImage(canvas.backgroundImage, c * bw, r * bh, 20);
                    }
                }
                canvas.setColor(0);
                canvas.fillRect(0, 0, canvas.screenWidth, 24);
                drawDivider(0, 22, canvas.screenWidth);
                canvas.fillRect(0, canvas.screenHeight - 32, canvas.screenWidth, 32);
                canvas.fillRectColor(0, canvas.screenHeight - 72, canvas.screenWidth, 40, -1304100864);
                drawDivider(0, canvas.screenHeight - 34, canvas.screenWidth);
                drawDivider(0, canvas.screenHeight - 72, canvas.screenWidth);
                int cx = canvas.screenWidth >> 1;
                int cy = (canvas.screenHeight >> 1) - 20;
                canvas.fillRectColor(cx - 60, cy - 60, 120, 120, -1304100864);
                // 999 is passed as x here in the same way as in the other centred titles.
                canvas.drawText(canvas.screenTitles[canvas.rowIndex], 999, cy - 8, 15269888, 16777215);
                // 8个关卡槽位
                drawSlot((canvas.screenWidth >> 1) - 66 - 31, 40, 0, canvas.level >= canvas.levelRequirements[0]);
                drawSlot((canvas.screenWidth >> 1) - 31, 50, 1, canvas.level >= canvas.levelRequirements[1]);
                drawSlot((canvas.screenWidth >> 1) + 66 - 31, 40, 2, canvas.level >= canvas.levelRequirements[2]);
                drawSlot((canvas.screenWidth >> 1) - 80 - 31, 115, 3, canvas.level >= canvas.levelRequirements[3]);
                drawSlot((canvas.screenWidth >> 1) + 80 - 31, 115, 4, canvas.level >= canvas.levelRequirements[4]);
                drawSlot((canvas.screenWidth >> 1) - 66 - 31, 186, 5, canvas.level >= canvas.levelRequirements[5]);
                drawSlot((canvas.screenWidth >> 1) - 31, 176, 6, canvas.level >= canvas.levelRequirements[6]);
                drawSlot((canvas.screenWidth >> 1) + 66 - 31, 186, 7, canvas.level >= canvas.levelRequirements[7]);
                canvas.drawAnimFrame(canvas.graphics, canvas.frameSprites[0], 0, 26, 257);
                // selectedIndex values 0 to 3 use a frame at y 80, values 4 and 5 a frame at y
                // 100, and values 6 and 7 show a text line instead. frameSprites needs at least 6
                // entries.
                if (canvas.rowIndex <= 3) {
                    canvas.drawAnimFrame(canvas.graphics, canvas.frameSprites[canvas.rowIndex + 1], 0, 80, 255);
                } else if (canvas.rowIndex <= 5) {
                    canvas.drawAnimFrame(canvas.graphics, canvas.frameSprites[canvas.rowIndex + 1], 0, 100, 255);
                } else if (canvas.rowIndex == 6) {
                    canvas.drawText("*\u6fc0\u6d3b+4\u4e2a\u968f\u673a\u6309\u952e", 80, 260, 0, 16777215);
                } else if (canvas.rowIndex == 7) {
                    canvas.drawText("#\u6fc0\u6d3b+4\u4e2a\u968f\u673a\u6309\u952e", 80, 260, 0, 16777215);
                }
                canvas.drawRightKey("\u8fd4\u56de");
                break;
            case 1: // 任务
                drawBackground();
                canvas.fillRectColor(12, 82, 216, 40, -1304100864);
                canvas.fillRectColor(12, 122, 216, 128, -1308622848);
                canvas.drawText("\u4efb\u52a1", 999, 82 + (40 - canvas.fontHeight >> 1), 15269888, 16777215, 20);
                drawDivider(14, 121, 211);
                drawDivider(14, 215, 211);
                if (canvas.canScrollUp() || canvas.canScrollDown()) {
                    drawSelector(45, 222, 2);
                    drawSelector(canvas.screenWidth - 45 - 16, 222, 0);
                }
                drawPanel(0, 70, 10, 8);
                canvas.drawIcon(27, 128, 80);
                canvas.drawLeftKey("\u786e\u5b9a");
                canvas.drawRightKey("\u8fd4\u56de");
                break;
            case 2: // 状态
                drawBackground();
                drawStatBar("\u547d", canvas.hero.hp[1], canvas.hero.hp[0], 36, true, 16711680, 8716288, 118, 61);
                drawStatBar("\u4f53", canvas.hero.maxHp[1], canvas.hero.maxHp[0], -54, true, 1678746, 873040, 136, 93);
                drawStatBar("\u6597", canvas.hero.maxMp[1], canvas.hero.maxMp[0], 54, true, 11307346, 5916459, 136, 125);
                drawStatBar("\u7b49\u7ea7", canvas.level, -1, -54, false, 0, 0, 136, 157);
                drawStatBar("\u7ecf\u9a8c", canvas.hero.counters[1], canvas.hero.counters[0], 15, false, 0, 0, 15, 189);
                int[] sc = { 4989696, 16750651, 9980179, 16777215 };
                String[] statLabels = { "\u653b\u51fb", "\u9632\u5fa1", "\u56de\u907f", "\u66b4\u51fb" };
                for (int i = 0; i < statLabels.length; i++) {
                    // The four stats are spread evenly at 1/5, 2/5, 3/5 and 4/5 of the screen
                    // width.
                    int sx = canvas.screenWidth / 5 * (i + 1);
                    canvas.drawText(statLabels[i], sx, 244 - canvas.fontHeight - 2, sc[2], sc[3], 17);
                    if (i == 0) drawNumber(canvas.attack, 1, canvas.numberImage, sx - (canvas.textWidth(statLabels[i]) >> 1), 244, false);
                    else if (i == 1) drawNumber(canvas.defense, 1, canvas.numberImage, sx - (canvas.textWidth(statLabels[i]) >> 1), 244, false);
                    else if (i == 2) drawNumber(canvas.dodge / 10, 1, canvas.numberImage, sx - (canvas.textWidth(statLabels[i]) >> 1), 244, true);
                    else if (i == 3) drawNumber(canvas.crit / 10, 1, canvas.numberImage, sx - (canvas.textWidth(statLabels[i]) >> 1), 244, true);
                }
                for (int i = 0; i < 7; i++) canvas.drawImage(canvas.frameCell, 82 + i * 24, 43, 0);
                for (int i = 0; i < 10; i++) canvas.drawImage(canvas.frameCell, i * 24, 206, 0);
                canvas.drawAnimFrame(canvas.graphics, canvas.bigIcon, 0, -10, 45);
                canvas.drawLeftKey("\u786e\u5b9a");
                canvas.drawRightKey("\u8fd4\u56de");
                break;
            case 3: // 设置
                switch (canvas.subState) {
                    case 0:
                        drawBackground();
                        int[] btnX = { 12, 12, 12 };
                        int[] btnY = { 82, 122, 162 };
                        String[] btnLabels = { "\u58f0\u97f3\u8bbe\u7f6e", "\u6e38\u620f\u8bf4\u660e", "\u8fd4\u56de\u4e3b\u83dc\u5355" };
                        for (int i = 0; i < 3; i++) {
                            btnX[i] = canvas.screenWidth - canvas.fontHeight * 5 >> 1;
                            if (i != canvas.subIndex) {
                                canvas.fillRectColor(12, 82 + i * 40, 216, 40, -1308622848);
                                canvas.drawText(btnLabels[i], 999, btnY[i] + (40 - canvas.fontHeight >> 1), 4930592, 11573854, 20);
                            } else {
                                canvas.fillRectColor(12, 82 + i * 40, 216, 40, -1304100864);
                                canvas.drawText(btnLabels[i], 999, btnY[i] + (40 - canvas.fontHeight >> 1), 15269888, 16777215, 20);
                            }
                        }
                        drawDivider(14, 121, 211);
                        drawDivider(14, 161, 211);
                        drawSelector(btnX[canvas.subIndex] - 30 + canvas.leftArrowOffsets[canvas.animPhase] + (canvas.tick % 6 > 2 ? -1 : 0), btnY[canvas.subIndex] + 11, 0);
                        drawSelector(btnX[canvas.subIndex] + canvas.fontHeight * 5 + 14 + canvas.rightArrowOffsets[canvas.animPhase] + (canvas.tick % 6 > 2 ? 1 : 0), btnY[canvas.subIndex] + 11, 2);
                        drawPanel(0, 70, 10, 6);
                        canvas.drawLeftKey("\u786e\u5b9a");
                        canvas.drawRightKey("\u8fd4\u56de");
                        break;
                    case 2: showItemList("\u6e38\u620f\u8bf4\u660e"); break;
                    case 1:
                        drawBackground();
                        showConfirmDialog("\u58f0\u97f3\u8bbe\u7f6e", "\u5f00", "\u5173");
                        break;
                }
                break;
            case 4: // 读取
                switch (canvas.subState) {
                    case 0: drawBackground(); showLoadingProgress(); break;
                    case 1: drawBackground(); showConfirmDialog("\u662f\u5426\u8bfb\u53d6\uff1f", "\u662f", "\u5426"); break;
                    case 2: drawBackground(); showMessage("\u7a7a\u5b58\u6863", true); break;
                }
                break;
            case 6: // 存储
                // This panel is drawn first, so sub-screens 1 and 2 paint their background and
                // dialog over it. Sub-screen 0 shows only this panel.
                showLoadingProgress();
                switch (canvas.subState) {
                    case 1: drawBackground(); showConfirmDialog("\u662f\u5426\u5b58\u50a8\uff1f", "\u662f", "\u5426"); break;
                    case 2: drawBackground(); showMessage("\u4f60\u5df2\u5b58\u50a8\u6210\u529f", true); break;
                }
                break;
            case -2: // 加载中
                String loadText = "\u8f7d\u5165\u4e2d";
                canvas.drawText(loadText, canvas.screenWidth - canvas.font.stringWidth(loadText) >> 1, canvas.screenHeight - canvas.fontHeight >> 1, 0, 16777215);
                break;
        }
        // The header and selected-slot tile are drawn after the switch so they sit on top. They
        // are skipped on the loading screen (-2) and the main menu (-1).
        if (canvas.menuState != -2 && canvas.menuState != -1) {
            canvas.drawImage(canvas.headerIcon, canvas.screenWidth, 10, 24);
            canvas.drawFrame(canvas.screenWidth - 40, 2, 32, 64, canvas.menuPos, canvas.slotsImage);
        }
    }

    // ===== sub-draw helpers =====
    
    public final void drawDivider(int x, int y, int width) {
        // The divider image is 211 px wide, made of a 36-px left cap, a stretchable middle, and a
        // 36-px right cap at source x 175. Widths under 72 cannot fit both caps, so nothing is
        // drawn.
        if (width < 72) return;
        // For narrower widths the middle is cut to width - 72. For example, width 100 draws 36 +
        // 28 + 36.
        if (width < 211) {
            canvas.drawRegion(0, 0, 36, 2, x, y, canvas.dividerImage);
            canvas.drawRegion(36, 0, width - 72, 2, x + 36, y, canvas.dividerImage);
            canvas.drawRegion(175, 0, 36, 2, x + width - 36, y, canvas.dividerImage);
            return;
        }
        // At exactly 211 px the image is drawn unchanged.
        if (width == 211) {
            canvas.drawImage(canvas.dividerImage, x, y, 0);
            return;
        }
        // For wider widths the first 175 px are drawn as-is, then a width - 211 strip taken from
        // source x 36 fills the gap, then the right cap. For example, width 240 draws 175 + 29 +
        // 36.
        canvas.drawRegion(0, 0, 175, 2, x, y, canvas.dividerImage);
        canvas.drawRegion(36, 0, width - 211, 2, x + 175, y, canvas.dividerImage);
        canvas.drawRegion(175, 0, 36, 2, x + width - 36, y, canvas.dividerImage);
    }

    private void drawPanel(int x, int y, int unused, int height) {
        // height is counted in 24-px cells. The top and bottom pieces take two cells each, so at
        // least five cells are needed for a side cell to appear.
        if (height <= 4) return;
        canvas.drawImage(canvas.frameTop, 0, y, 0);
        // The right-hand corner is the same sprite mirrored (transform 2) at x 192.
        GameState.drawSpriteAt(canvas.graphics, canvas.frameTop, 192, y, 2);
        canvas.drawImage(canvas.frameBottom, 0, y + (height - 2) * 24, 0);
        GameState.drawSpriteAt(canvas.graphics, canvas.frameBottom, 192, y + (height - 2) * 24, 2);
        // Six 24-px cells fill the gap from x 48 to x 192 on both the top and bottom rows.
        for (int i = 0; i < 6; i++) {
            canvas.drawImage(canvas.frameCell, 48 + i * 24, y, 0);
            canvas.drawImage(canvas.frameCell, 48 + i * 24, y + height * 24 - 24, 0);
        }
        // Side cells start at y + 48, below the two-cell top piece. For example, height 6 gives
        // two side rows, and the bottom piece sits at y + 96.
        for (int i = 0; i < height - 4; i++) {
            canvas.drawImage(canvas.frameSide, 0, y + 48 + i * 24, 0);
            GameState.drawSpriteAt(canvas.graphics, canvas.frameSide, 216, y + 48 + i * 24, 2);
        }
    }

    public final void drawBackground() {
        int tw = canvas.backgroundImage.getWidth();
        int th = canvas.backgroundImage.getHeight();
        int rows = canvas.screenHeight / th + 1;
        int cols = canvas.screenWidth / tw + 1;
        for (int r = 0; r < rows; r++)
            for (int c = 0; c < cols; c++)
                canvas.drawImage(canvas.backgroundImage, c * tw, r * th, 20);
        canvas.setColor(0);
        canvas.fillRect(0, 0, canvas.screenWidth, 24);
        drawDivider(0, 22, canvas.screenWidth);
        // The bottom band is 61 px tall, and its divider lies on its top edge.
        canvas.fillRect(0, canvas.screenHeight - 61, canvas.screenWidth, 61);
        drawDivider(0, canvas.screenHeight - 61, canvas.screenWidth);
    }

    private void drawMenuItem(int idx, int cx, int cy) {
        if (idx == canvas.menuPos) canvas.drawRegion(15, 0, 17, 17, cx + 8, cy + 75, canvas.selectorImage, 20);
        // Only the selected item bobs, by the current slotBobOffsets entry. Unselected items use
        // offset 0.
        canvas.drawFrame(cx, cy + (idx == canvas.menuPos ? canvas.slotBobOffsets[canvas.slotBobIndex] : (byte) 0), 32, 64, idx, canvas.slotsImage);
    }

    private void drawStatBar(String name, int value, int max, int offset, boolean hasValue, int color1, int color2, int x, int y) {
        int bgColor;
        // The sign of offset chooses the band colour, and its magnitude extends the band leftward
        // past x. An offset of 0 draws no band.
        if (offset > 0) {
            bgColor = -1308622848;
        } else {
            bgColor = -1304100864;
        }
        if (offset != 0) {
            int absOffset = Math.abs(offset);
            // The clip is reset to the full screen before each band, so no clip left by earlier
            // drawing cuts the band short.
            canvas.setClip(0, 0, canvas.screenWidth, canvas.screenHeight);
            canvas.fillRectColor(x - absOffset, y - 4, canvas.screenWidth - x + absOffset, 32, bgColor);
        }
        canvas.drawImage(canvas.statBarFrame, x, y + 3, 0);
        canvas.setColor(0);
        canvas.fillRect(x, y + 17, 103, 6);
        if (hasValue) {
            // The bar starts 16 px after the label text and is 73 px wide.
            int barX = x + 6 + canvas.textWidth(name) + 10;
            int barY = y + 7 + 12, barW = 73;
            canvas.setColor(color2);
            canvas.fillRect(barX, barY, barW, 2);
            canvas.setColor(color1);
            // The filled length is value * 73 / max, so max must not be 0 when hasValue is true.
            // For example, 50 of 200 fills 18 px.
            canvas.fillRect(barX, barY, (value * barW) / max, 2);
        }
        if (name.equals("\u7b49\u7ea7")) {
            x += 3;
            canvas.drawText(name, x, y + 5, 4989696, 16750651);
        } else {
            x += 6;
            canvas.drawText(name, x, y + 5, 4989696, 16750651);
        }
        // The experience and level rows shift their numbers 2 px left and 5 px down.
        if (name.equals("\u7ecf\u9a8c") || name.equals("\u7b49\u7ea7")) { x -= 2; y += 5; }
        int valX = x + (canvas.textWidth(name) + 13);
        int valW = canvas.drawNumber(canvas.digitsImage, value, valX, y + 5, 8, 12);
        // A max of -1 means only the single value is shown, with no separator glyph or second
        // number.
        if (max != -1) {
            valX += valW + 1;
            canvas.drawRegion(11, 0, 5, 11, valX, y + 5, canvas.arrowImage);
            valX += 6;
            canvas.drawNumber(canvas.digitsImage, max, valX, y + 5, 8, 12);
        }
        // The extra red tag is shown only when level equals exactly 30.
        if (name.equals("\u7b49\u7ea7") && value == 30) {
            canvas.setColor(16711680);
            canvas.drawString("(\u6ee1\u7ea7)", valX + (valW + 2), y + 5, 20);
        }
    }

    private void drawSlot(int x, int y, int idx, boolean visible) {
        canvas.drawImage(canvas.slotBackground, x, y, 20);
        if (idx == canvas.rowIndex) {
            canvas.drawImage(canvas.slotHighlight, x, y, 20);
            // The bobbing selector above the highlighted slot uses the 17x17 region at source x 15
            // of selectorImage.
            canvas.drawFrame(canvas.graphics, canvas.selectorImage, x, y - 7 + (canvas.tick % 6 > 2 ? -1 : 0), 17, 17, 15, 0, 1);
        }
        if (visible) {
            // Each slotSprites row holds the source x, y, width and height, followed by the x and
            // y offsets from the slot origin.
            canvas.drawRegion(canvas.slotSprites[idx][0], canvas.slotSprites[idx][1], canvas.slotSprites[idx][2], canvas.slotSprites[idx][3], x + canvas.slotSprites[idx][4], y + canvas.slotSprites[idx][5], canvas.slotOverlay);
        } else {
            canvas.drawRegion(canvas.slotSprites[idx][0], canvas.slotSprites[idx][1], canvas.slotSprites[idx][2], canvas.slotSprites[idx][3], x + canvas.slotSprites[idx][4], y + canvas.slotSprites[idx][5], null);
        }
        if (!visible) canvas.drawImage((Image) null, x + 21, y + 14, 20);
    }
}
