/*
 * Draws one frame of the in-game HUD, the tile map with its units and effects, the text bubble
 * overlay, and the scripted scene screens. Every draw goes through the GameState handed to the
 * constructor, and the methods read and update its fields directly. renderMap walks layers, rows
 * and columns, and calls drawUnitsAt and drawAnimStepsAt on layer 2 so that units, the hero and
 * step animations are interleaved with the map sprites by cell. Several methods advance counters
 * held in GameState: bar timers and positions, zoomStep, countdownFrame, waveStep and
 * slideOffsets. Each call therefore counts as one frame, and calling a method twice in a frame
 * runs its animation twice as fast.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Apart from the GameState reference, the only state kept between frames is the three blink
 * counters, the flashing flag and the latched energy value.
 */
public final class HudRenderer {

    /**
     * All drawing and all shared values come from this object; every method dereferences it
     * without a null check.
     */
    GameState game = null;

    /**
     * The HP and MP gauges sit this far above the bottom edge. For example, with screenHeight 320
     * the gauge frame starts at y 202, and its 72-pixel fill ends at y 281 (202 + 7 + 72).
     */
    private int hudOffsetY = -118;
    public HudRenderer(GameState g) {
        this.game = g;
    }

    /**
     * A value of -1 means the hero is not in state 4. Otherwise it holds the energy value captured
     * on the first frame of state 4, and it stays fixed until the hero leaves that state.
     */
    private int lastMaxValue =-1;

    /**
     * Advances only while HP is low and otherwise keeps its last value, so a new low-HP phase may
     * start on either colour.
     */
    private  int hpBlinkFrame;  // 當前閃爍幀
    private int mpBlinkFrame;  // 當前閃爍幀

    /**
     * Recomputed on every drawHud call from the hero's state; it is true exactly when that state
     * is 4.
     */
    private boolean flashing;  // 閃爍狀態

    /**
     * Toggles between 0 and 1 only on frames where the energy bar blinks.
     */
    private int expBlinkFrame;  // 當前閃爍幀

    // draws the icon above the player, or at the screen centre when the player is near the edge
    public final void drawIconOverHero(int iconId) {
        // The candidate position is the hero's base point in screen space, moved 15 px left and 80
        // px up. It is used only if it lies within x 20..screenWidth-20 and y -5..screenHeight-20.
        // For example, baseX 200 with cameraX 100 gives x 85, which is accepted on any screen at
        // least 105 px wide.
        if (game.hero.baseX - game.cameraX-15 >= 20 && game.hero.baseX - game.cameraX-15 <= game.screenWidth - 20
                && game.hero.baseY - game.cameraY-80 >= 0 - 5 && game.hero.baseY - game.cameraY-80 <= game.screenHeight - 20) {
            drawIconAt(iconId, game.hero.baseX - game.cameraX-15, game.hero.baseY - game.cameraY-80);
        } else {
            // Falls back to the screen centre, computed with >> 1 as a halving that drops the
            // remainder.
            drawIconAt(iconId, game.screenWidth >> 1, game.screenHeight >> 1);
        }
    }


    /**
     * A negative iconId draws nothing. The frame index comes from tick % 6: values 0 to 4 show
     * frame 0 and value 5 shows frame 1, so frame 1 appears for one tick in every six.
     */
    public final void drawIconAt(int iconId, int x, int y) {
        if (iconId < 0) {
            return;
        }
        int f = game.tick % 6;
        game.drawAnimFrame(game.graphics, game.iconAnims[iconId], f < 5 ? 0 : 1, x, y);
    }

    /**
     * Later draws cover earlier ones, in this order: unit bars, HP gauge, MP gauge, energy bar,
     * skill icons, corner buttons, countdown. Each call also decrements the bar timers and steps
     * the bar animations, so it must run once per frame.
     */
    public final void drawHud() {
        // 夥伴與目標血條
        if (game.partnerIndex != -1 && game.units.length > game.partnerIndex) {
            // The partner always takes slot 3 at x 17. While a partner is shown, only target slot
            // 2 is drawn, at x 164; slots 0 and 1 wait.
            drawUnitBar(game.units[game.partnerIndex], 3, true, 17, 7);//夥伴的
            // Once the partner becomes inactive, the partner branch is left. Slot 2's position,
            // speed and bounce are set back to the drop-in start values that drawUnitBar animates.
            if (game.units[game.partnerIndex].active == false) {
                game.partnerIndex = -1;
                game.barY[2] = -26;
                game.barVelocity[2] = 20;
                game.barBounce[2] = -1;
            }
            // The target bar stays up for as many frames as barTimer[2] holds. Each call takes one
            // off.
            if (game.targetIndices[2] != -1) {
                drawUnitBar(game.units[game.targetIndices[2]], 2, false, 164, 7);
                game.barTimer[2]--;
                // When the count reaches zero, the slot is freed and reloaded with 30 frames and
                // the drop-in start values, ready for the next target assigned to it.
                if (game.barTimer[2] == 0) {
                    game.targetIndices[2] = -1;
                    game.barTimer[2] = 30;
                    game.barY[2] = -26;
                    game.barVelocity[2] = 20;
                    game.barBounce[2] = -1;
                }
            }
        } else {
            // With no partner, up to three target bars share the top row, 73 px apart: at x 17, 90
            // and 163.
            for (int slot = 0; slot < 3; slot++) {
                // Also checks that the stored index is within the units array before drawing.
                if (game.targetIndices[slot] != -1 && game.units.length > game.targetIndices[slot]) {
                    drawUnitBar(game.units[game.targetIndices[slot]], slot, false, 17 + slot * 73, 7);
                    game.barTimer[slot]--;
                    if (game.barTimer[slot] == 0) {
                        game.targetIndices[slot] = -1;
                        game.barTimer[slot] = 30;
                        game.barY[slot] = -26;
                        game.barVelocity[slot] = 20;
                        game.barBounce[slot] = -1;
                    }
                }
            }
        }

//血量瓶
        int curHp = game.hero.hp[1];
        // hp[0] holds the maximum and hp[1] the current value; mp and energyGauge use the same
        // layout.
        int maxHp = game.hero.hp[0];
        // 設定閃爍的 HP 閾值
        int lowThreshold = game.hero.hp[0] / 5;
        // The fill height scales HP to 0..72 px with integer division, so maxHp must not be zero.
        // For example, 50 of 200 gives 18 px. HP above the maximum would give a fill taller than
        // the gauge.
        int barH = curHp * 72 / maxHp;
        int low = 0;
        int baseY = game.screenHeight  + hudOffsetY;
        // 血條背景
        game.drawImage(game.gaugeBackImage, 3, baseY + 7, 0);

        // 判斷是否低血量閃爍
        if (curHp < lowThreshold) {
            low = 1;
        }
        if (low != 0) {
            // 低血量時閃爍血條
            if (hpBlinkFrame == 0) {
                game.setColor(14293504);
            } else {
                game.setColor(16761681); // 閃爍顏色
            }

            // 更新閃爍狀態
            hpBlinkFrame++;
            // hpBlinkFrame alternates between 0 and 1, so the colour swaps every frame while HP is
            // low.
            if (hpBlinkFrame > 1) {
                hpBlinkFrame = 0; // 重置閃爍計數
            }
        } else {
            game.setColor(14293504);
        }

            // The main column is 3 px wide and grows upward from the gauge bottom at baseY + 79.
            game.fillRect(3, baseY + 7 + 72 - barH, 3, barH);

// 限制繪製區域
            game.setClip(3, baseY + 7 + 72 - barH, 13, barH);

        // The two columns beside it are capped at 7 and 5 px, which gives the fill a stepped
        // bottom. When the fill is shorter than a cap, that column is only as tall as the fill.
        if (barH < 7) {
            game.fillRect(6, baseY + 7 + 72 - barH, 3, barH);
        } else {
            game.fillRect(6, baseY + 7 + 72 - 7, 3, 7);
        }
        if (barH < 5) {
            game.fillRect(9, baseY + 7 + 72 - barH, 4, barH);
        } else {
            game.fillRect(9, baseY + 7 + 72 - 5, 4, 5);
        }
        // The full-screen clip must be restored before the frame and label are drawn; otherwise
        // they would be cut to the fill rectangle.
        game.setClip(0, 0, game.screenWidth, game.screenHeight);

        // The frame is drawn after the fill so that its outline covers the fill's edges. The label
        // below it comes from the region at x 0 of gaugeLabelImage.
        game.drawImage(game.gaugeFrameImage, 0, baseY, 0);
        game.drawRegion(0, 0, 15, 14, 7, baseY + 72 + 8 - 2, game.gaugeLabelImage);


//魔力瓶
        int curMp = game.hero.mp[1];
        int maxMp = game.hero.mp[0];
        int skillCost = game.hero.skillCost;
        // The MP gauge is a mirror of the HP gauge, aligned to the right edge using the frame's
        // width.
        int barX = game.screenWidth - game.gaugeFrameImage.getWidth(); // 魔力瓶 X 座標
        // Same scaling as the HP fill, so maxMp must not be zero either.
        int mpBarH = curMp * 72 / maxMp; // 魔力條的高度
        int mpReady = 0;
        int mpBaseY = game.screenHeight + hudOffsetY;

        // 繪製魔力瓶
        game.drawImageFlipped(game.gaugeBackImage, barX + 9, mpBaseY + 7);

        // 判斷魔力是否足夠施放技能
        if (curMp >= skillCost) {
            mpReady = 1;
        }

        // Unlike HP, the MP fill blinks when the value is high enough, i.e. whenever a skill can
        // be paid for.
        if (mpReady != 0) {
            // 魔力足夠時閃爍魔力條
            if (mpBlinkFrame == 0) {
                game.setColor(37036);
            } else {
                game.setColor(55289); // 閃爍顏色
            }

            // 更新閃爍狀態
            mpBlinkFrame++;
            if (mpBlinkFrame > 1) {
                mpBlinkFrame = 0; // 重置閃爍計數
            }
        } else {
            game.setColor(37036);
        }
        // The columns are mirrored: the 3-px main column is on the right at barX + 21, and the
        // capped columns sit to its left.
        game.fillRect(barX + 21, mpBaseY + 7 + 72 - mpBarH, 3, mpBarH);
        // The two capped columns below are drawn at full height every time. This clip, limited to
        // the fill height, trims them instead. For example, with mpBarH 3 only the bottom 3 px of
        // each column show, and with 0 nothing shows.
        game.setClip(barX + 11, mpBaseY  + 7+ 72 - mpBarH, 13, mpBarH);

        game.fillRect(barX + 18, mpBaseY + 7 + 72 - 7, 3, 7);

        game.fillRect(barX + 14, mpBaseY + 7 + 72 - 5, 4, 5);

        game.setClip(0, 0, game.screenWidth, game.screenHeight);
        game.drawImageFlipped(game.gaugeFrameImage, barX, mpBaseY);
        // The MP label uses the region at x 15 of the same label image.
        game.drawRegion(15, 0, 15, 14, barX + 3, mpBaseY + 72 + 8 - 2, game.gaugeLabelImage);

        //经验条
        boolean max = false;
        // Hero state 4 turns on both the energy-drop latch and the marker drawn at the end of the
        // energy fill.
        if (game.hero.state == 4) {
            max = true;
        }

        // 獲取當前能量和最大能量
        int exCur = game.hero.energyGauge[1];
        // The fill width that follows is exCur * 100 / exMax: a 0..100 px percentage, with a zero
        // divisor again not allowed.
        int exMax = game.hero.energyGauge[0];

        // 計算經驗值比例
        int exW = (exCur * 100) / exMax;

        // 計算繪製經驗條的位置
        int expBarX = game.screenWidth - game.expFrameImage.getWidth() >> 1; // 水平置中
        // The line above centres the frame because subtraction binds tighter than >>, giving
        // (screenWidth - frameWidth) >> 1. For example, screen 240 and frame 180 give x 30.
        int expBarY = game.screenHeight - game.expFrameImage.getHeight(); // 底部靠齊

        // 控制閃爍的狀態
        boolean dropBlink = false;

        // The latch records the energy value only on the first frame of state 4, because
        // afterwards lastMaxValue is no longer -1. Leaving state 4 clears it.
        if (max) {
            flashing = true;
            if (lastMaxValue == -1) {  // 從非滿能量進入滿能量
                lastMaxValue = exCur;  // 鎖定滿能量的最大值
            }
        } else {
            flashing = false;
            lastMaxValue = -1;  // 重置最大值
        }

        // The bar blinks once energy has fallen at least 10 below the latched value. For example,
        // latched 100 and now 90 blinks, while 91 does not.
        if (flashing && (lastMaxValue - exCur >= 10)) {
            dropBlink = true;  // 啟動閃爍效果
        }

        // 繪製進度條背景
        for (int i = 0; i < 7; i++) {
            // The same centring as expBarX. Seven background tiles are laid from 10 px inside the
            // frame.
            game.drawImage(game.barBackImage, (game.screenWidth - game.expFrameImage.getWidth() >> 1) + 10 + i * game.barBackImage.getWidth(), game.screenHeight - game.expFrameImage.getHeight() + 13, 0);
        }

        // 決定使用哪一種顏色來表示進度條
        if (dropBlink) {
            // 能量下降時閃爍
            if (expBlinkFrame == 0) {
                // The second blink colour is the same as the normal fill colour, so the bar
                // alternates between the highlight and its usual look.
                game.setColor(16740352);
            } else {
                game.setColor(12888964);
            }
            expBlinkFrame++;
            if (expBlinkFrame > 1) {
                expBlinkFrame = 0; // 重置閃爍
            }
        } else {
            game.setColor(12888964);
        }

        // The fill starts 21 px inside the frame, is 3 px tall and exW px wide, so a full gauge is
        // 100 px.
        game.fillRect(((expBarX + 21)), expBarY + 13, exW, 3);

        // 繪製經驗條的邊框
        game.drawImage(game.expFrameImage, expBarX, expBarY, 0);

        // 繪製標籤圖示
        game.drawRegion(30, 0, 11, 14, expBarX + 4, expBarY + 4, game.gaugeLabelImage);


        // 如果能量達到最大，繪製標記圖示
        if (max) {
            // The marker sits at the right end of the fill. Anchor 3 is HCENTER | VCENTER in MIDP
            // Graphics, so the marker is centred on that point.
            game.drawImage(game.expMarkerImage, ((expBarX + 21) + exW), (expBarY + 13) + 1, 3);
        }

        // 技能圖示
        int skillX = game.screenWidth - 108;
        int skillY = game.screenHeight - 37;
        // The icons appear only while MP covers skillCost. They are placed 33 px apart, starting
        // 108 px from the right edge. Icon 0 also needs energy of at least energyCost[1]; icon 1
        // has no further condition.
        if (game.hero.mp[1] >= game.hero.skillCost) {
            for (int i = 0; i < 2; i++) {
                // 第一個圖示需要足夠的能量
                if (game.hero.energy >= game.hero.energyCost[1] || i != 0) {
                    // 繪製背景框
                    game.drawImage(game.iconBackImage, skillX + (i * 33) + 3, skillY + 3, 0);
                    // The back image sits 3 px inside the frame, and the frame is drawn over it.
                    game.drawImage(game.skillFrameImage, skillX + (i * 33), skillY, 0);

                    // 區分背景區域
                    if (i == 1) {
                        // 顯示技能框/key符號
                        game.drawRegion(0, 0, 7, 8, skillX + (33) + 23, skillY + 17, game.keyHintImage);
                        // The second slot shows key-hint region x 0 and skill icon frame 0. The
                        // first slot, below, uses region x 14 and frame 1.
                        game.drawFrame(skillX + (33) + 5, skillY + 6, 16, 16, 0, game.skillIconImage);
                    } else {
                        // 顯示技能框/key符號
                        game.drawRegion(14, 0, 7, 8, skillX + 23, skillY + 17, game.keyHintImage);
                        game.drawFrame(skillX + 5, skillY + 6, 16, 16, 1, game.skillIconImage);
                    }

                    // 繪製技能圖標
                    game.drawAnimFrame(game.graphics, game.skillGlowAnim, game.tick % game.animations.frames[game.skillGlowAnim].length, skillX + (i * 33) + 5, skillY + 2);
                }
            }
        }


        // Anchored bottom-left at x -15 and y screenHeight + 5, so the corner image extends 15 px
        // past the left edge and 5 px past the bottom.
        game.drawImage(game.cornerImage, -15, game.screenHeight + 5, Graphics.BOTTOM | Graphics.LEFT);

//左下角按鈕
        game.drawRegion(16, 0, 16, 14, 8, game.screenHeight - 13, game.cornerLabelImage);
//右下角按鈕
        game.drawImageFlipped(game.cornerImage, game.screenWidth - game.cornerImage.getWidth() + 15, game.screenHeight - game.cornerImage.getHeight() + 5);

        // The right label uses region x 0 of the corner label image; the left one uses x 16.
        game.drawRegion(0, 0, 16, 14, game.screenWidth - 13 - 10, game.screenHeight - 13, game.cornerLabelImage);

//計時
        if (game.countdown > 0) {
            // Advances the shared digit frame by one per call and stops at the last frame of digit
            // 0's animation. It is not reset here, so the digits play once and then hold their
            // final frame.
            game.countdownFrame = ++game.countdownFrame > game.animations.frames[game.digitAnims[0]].length - 1 ? game.animations.frames[game.digitAnims[0]].length - 1 : game.countdownFrame;
            // Each decimal character of the countdown picks digitAnims[0..9]. The numbers are
            // right-aligned: the last digit is at screenWidth - 105, and each earlier digit is 24
            // px further left. For example, 12 puts '1' at screenWidth - 129.
            String text = String.valueOf(game.countdown);
            for (int i = 0; i < text.length(); i++) {
                int num = Integer.parseInt(text.substring(i, i + 1));

                game.drawAnimFrame(game.graphics, game.digitAnims[num], game.countdownFrame, game.screenWidth - 55 - 50 -
                                (text.length() - 1 - i) * 24,
                        65);
            }
            // digitAnims[10] is drawn separately, 50 px to the right of the last digit and 15 px
            // higher, on the same frame.
            game.drawAnimFrame(game.graphics, game.digitAnims[10], game.countdownFrame, game.screenWidth - 55,
                    50);
        }
    }

    /**
     * Draws the portrait box and the HP fill at the slot's current barY, then steps that slot's
     * drop-and-bounce animation by one frame. A maximum HP of 0 is overwritten with 1 on the unit
     * itself, so the division below cannot fail.
     */
    private void drawUnitBar(UnitAgent u, int slot, boolean isAlly, int baseX, int baseY) {
        game.drawImage(game.iconBackImage, baseX, game.barY[slot], 0);
        // -1 in portraitAnims means the unit type has no portrait, and only the back box is drawn.
        if (game.portraitAnims[u.unitType] != -1) {
            game.drawAnimFrame(game.graphics, game.portraitAnims[u.unitType], 0, baseX, game.barY[slot]);
        }

        int hpW;
        if (u.hp[0] == 0) {
            u.hp[0] = 1;
        }

        // The partner bar is 112 px wide, over seven 16-px back tiles. Its edge is built from a
        // 5-px left cap, three 25-px middle pieces and a final 38-px piece whose right end lands
        // exactly at 112.
        if (isAlly) { // Use the more detailed bar for the partner
            hpW = u.hp[1] * 112 / u.hp[0];
            for (int i = 0; i < 7; i++) {
                game.drawImage(game.barBackImage, baseX + 20 + (i << 4), game.barY[slot] + 9, 0);
            }
            game.drawRegion(0, 0, 5, 7, baseX + 20 - 3, game.barY[slot] + 10 - 3, game.hpBarEdgeImage);// 左
            for (int i = 0; i < 3; i++) {
                game.drawRegion(5, 0, 25, 7, baseX + 20 + 2 + i * 25, game.barY[slot] + 10 - 3, game.hpBarEdgeImage);
            }
            game.drawRegion(5, 0, 38, 7, baseX + 20 + 112 - 38, game.barY[slot] + 10 - 3, game.hpBarEdgeImage);
        } else { // Use the simpler bar for targets
            // Target bars are 37 px wide, over three back tiles started 10 px further left, with a
            // single edge image.
            hpW = u.hp[1] * 37 / u.hp[0];
            for (int i = 0; i < 3; i++) {
                game.drawImage(game.barBackImage, baseX + 20 - 10 + (i << 4), game.barY[slot] + 9, 0);
            }
            game.drawImage(game.hpBarEdgeImage, baseX + 20 - 3, game.barY[slot] + 10 - 3, 0);
        }

        // Same fill colour as the hero's HP gauge.
        game.setColor(14293504);
        game.fillRect(baseX + 20, game.barY[slot] + 10, hpW, 3);

        // A bounce of -1 means the bar is still falling: barY rises by the velocity, which drops
        // by 2 each frame. From -26 at 20, barY goes to -6 and then 12. Once barY passes 7, the
        // overshoot (5) is stored and barY stays put for that frame.
        if (game.barBounce[slot] == -1) {
            if (game.barY[slot] > 7) {
                game.barBounce[slot] = game.barY[slot] - 7;
            } else {
                game.barY[slot] += game.barVelocity[slot];
                game.barVelocity[slot] -= 2;
            }
        } else // 浮動動畫
            if (game.barBounce[slot] != 0) {
                if (game.barBounce[slot] > 0) {
                    game.barBounce[slot] = -game.barBounce[slot];
                    game.barBounce[slot]++;
                } else if (game.barBounce[slot] < 0) {
                    game.barBounce[slot] = -game.barBounce[slot];
                    game.barBounce[slot]--;
                }
                game.barY[slot] = 7 + game.barBounce[slot];
            }
    }

    /**
     * Draws the optional background, then every visible cell of each layer in row-major order.
     * Layer 2 also draws units and step animations, and the hero is drawn at its cell, so items in
     * later cells appear in front.
     */
    public final void renderMap(Graphics g) {
        if (game.backgroundMode != 0) {
            g.setClip(0, 0, game.screenWidth, game.screenHeight);
            if (!game.storyMode || game.sceneStep <= 2) {
                // Draws screenWidth / bgWidth + 2 copies, so the screen stays covered even with a
                // partial tile and a scroll offset. For example, screen 240 with a 100-px image
                // draws 4 copies.
                int bgWidth = game.backgroundImage.getWidth();
                // 繪製背景
                for (int i = 0; i < game.screenWidth / bgWidth + 2; i++) {
                    if (game.backgroundMode == 1) {
                        // Anchor 20 is TOP | LEFT. Mode 1 shifts the copies by backgroundScroll;
                        // mode 2 keeps them fixed.
                        g.drawImage(game.backgroundImage, game.backgroundScroll + i * bgWidth, 0, 20);
                    } else if (game.backgroundMode == 2) {
                        g.drawImage(game.backgroundImage, i * bgWidth, 0, 20);
                    }
                }
            }
        }

        // 繪製地圖
        for (int layer = 0; layer < game.layerCount; layer++) {
            // Only the visible window firstRow..lastRow-1 by firstCol..lastCol-1 is scanned.
            for (int row = game.firstRow; row < game.lastRow; row++) {
                cells:
                for (int col = game.firstCol; col < game.lastCol; col++) {
                    // Adding these to world coordinates converts them to screen coordinates.
                    int cx = -game.cameraX,
                            cy = -game.cameraY;
                    // A cell holds an entity index, or a negative value when it is empty.
                    short tile_id = game.occupancy[layer][row * game.mapCols + col];

                    short effectAnim;
                    short fx;
                    short fy;
                    short fw;
                    short fh;
                    boolean hit = false;
                    // 繪製場景特效
                    if (layer == 2 && row == game.firstRow && col == game.firstCol && game.unitIndexes != null) {
                        // This pass runs once per frame, at the first visible cell of layer 2. It
                        // draws every entity listed in unitIndexes before any layer-2 units or
                        // cell sprites, so those entities end up behind them.
                        short id;
                        for (int i = 0; i < game.unitIndexes.length; i++) {
                            if ((id = (short) game.unitIndexes[i]) < 0) {
                                continue;
                            }
                            fx = game.entities[id].posX;
                            fy = game.entities[id].posY;
                            fw = game.entities[id].width;
                            fh = game.entities[id].height;
                            // Skips an entity whose box lies completely outside the camera
                            // rectangle; touching the edge still counts as visible.
                            if (fx > game.cameraX + game.screenWidth || fx + fw < game.cameraX || fy > game.cameraY + game.screenHeight || fy + fh < game.cameraY) {
                                continue;
                            }
                            if (!game.entities[id].visible) {
                                continue;
                            }
                            game.drawSprite(g, game.entities[id].animation, game.entities[id].drawX + cx, game.entities[id].drawY + cy);
                        }
                    }

                    // 繪製怪物並繪製特效
                    if (layer == 2) {
                        // hit becomes true when drawUnitsAt has already drawn the hero among units
                        // in this cell. The hero branch below then skips drawing it a second time.
                        hit = drawUnitsAt(row, col, cx, cy);
                        drawAnimStepsAt(row, col);
                    }

                    // 繪製玩家角色
                    if (game.hero.zone == game.currentZone) {
                        // In the current zone the hero is drawn on layer 0 at its own cell, before
                        // the layer-1 and layer-2 sprites, and drawUnitsAt may draw it again on
                        // layer 2.
                        if (game.hero.active && layer == 0 && row == game.hero.tileRow && col == game.hero.tileCol) {
                            game.hero.draw(cx, cy);
                            // A positive hitTimer is used as an animation id. It plays on a
                            // tick-driven frame, placed 55 px above the hero's base point and
                            // shifted by that animation's offsets and delays.
                            if ((effectAnim = game.hero.hitTimer) > 0) {
                                game.drawAnimFrame(g, effectAnim, game.tick % game.animations.frames[effectAnim].length,
                                        game.hero.baseX + cx + game.animations.offsetsX[effectAnim],
                                        game.hero.baseY + cy + 2 + game.animations.offsetsY[effectAnim] - 55
                                        - game.animations.delays[effectAnim]);
                            }
                        }
                    } else {
                        // Outside the current zone the hero is drawn on its own layer, unless a
                        // unit in the same cell already drew it.
                        if (!hit && layer == game.hero.layer && row == game.hero.tileRow
                                && col == game.hero.tileCol && game.hero.active) {
                            game.hero.draw(cx, cy);
                            if ((effectAnim = game.hero.hitTimer) > 0) {
                                game.drawAnimFrame(g, effectAnim, game.tick % game.animations.frames[effectAnim].length,
                                        game.hero.baseX + cx + game.animations.offsetsX[effectAnim],
                                        game.hero.baseY + cy + 2 + game.animations.offsetsY[effectAnim] - 55
                                        - game.animations.delays[effectAnim]);
                            }
                        }
                    }

                    // 繪製地圖精靈
                    if (game.storyMode && game.sceneStep > 2) {
                        // Later story scenes keep the units, hero and steps drawn above, but hide
                        // all map sprites.
                        continue;
                    }

                    // 特效圖塊已在前面繪製
                    if (layer == 2 && game.unitIndexes != null) {
                        // Entities in unitIndexes were already drawn in the pre-pass. The labelled
                        // continue moves on to the next column so they are not drawn twice.
                        for (int i = 0; i < game.unitIndexes.length; i++) {
                            if (tile_id == game.unitIndexes[i]) {
                                continue cells;
                            }
                        }
                    }

                    if (tile_id < 0) {
                        continue;
                    }

                    fx = game.entities[tile_id].posX;
                    fy = game.entities[tile_id].posY;
                    fw = game.entities[tile_id].width;
                    fh = game.entities[tile_id].height;
                    if (fx > game.cameraX + game.screenWidth || fx + fw < game.cameraX
                            || fy > game.cameraY + game.screenHeight || fy + fh < game.cameraY) {
                        continue;
                    }
                    if (!game.entities[tile_id].visible) {
                        continue;
                    }

                    // Culling uses posX/posY with width and height, while drawing uses
                    // drawX/drawY.
                    game.drawSprite(g, game.entities[tile_id].animation, game.entities[tile_id].drawX + cx, game.entities[tile_id].drawY + cy);
                    // A positive hintAnim plays above the entity, centred on its width and shifted
                    // by that animation's offsets and delays.
                    if ((effectAnim = game.entities[tile_id].hintAnim) > 0) {
                        game.drawAnimFrame(g, effectAnim, game.tick % game.animations.frames[effectAnim].length, fx + fw / 2 + cx
                                        + game.animations.offsetsX[effectAnim],
                                fy + cy + 2 + game.animations.offsetsY[effectAnim] - game.animations.delays[effectAnim]);
                    }
                }
            }
        }
    }

    /**
     * Called once for each cell of layer 2. Elements of activeUnits are cast to AnimStep, and any
     * other element type would throw ClassCastException.
     */
    public final void drawAnimStepsAt(int row, int col) {
        AnimStep step;
        for (int i = 0; i < game.hero.activeUnits.size(); i++) {
            // A step shows when it is waiting (drawLayer -100) at this cell. A step lying past the
            // last visible column in this row also shows when the scan reaches the last column,
            // and likewise for a step past the last visible row. This lets steps beyond the drawn
            // area still show during the scan.
            if (((step = (AnimStep) game.hero.activeUnits.elementAt(i)).drawLayer == -100 && row == step.row && col == step.col) || step.row == row && step.col > game.lastCol - 1 && col == game.lastCol - 1
                    || step.col == col && step.row > game.lastRow - 1 && row == game.lastRow - 1) {
                step.draw();
            }
        }
        // Without a units array, only the hero's steps are drawn.
        if (game.units == null) {
            return;
        }
        for (int u = 0; u < game.units.length; u++) {
            for (int i = 0; i < game.units[u].activeUnits.size(); i++) {
                // Unit steps show only on an exact cell match, with no edge rule.
                if (((step = (AnimStep) game.units[u].activeUnits.elementAt(i)).drawLayer == -100 && row == step.row && col == step.col)) {
                    step.draw();
                }
            }
        }
    }

    /**
     * Draws, in array order, every unit whose tile is this cell. It returns true only if it also
     * drew the hero here, which renderMap uses to avoid drawing the hero twice.
     */
    public final boolean drawUnitsAt(int row, int col, int offsetX, int offsetY) {
        boolean hit = false;
        if (game.units == null) {
            return false;
        }
        int u = 0;
        int length = game.units.length;
        while (u < length) {
            if (row == game.units[u].tileRow
                    && col == game.units[u].tileCol) {
                // When the player shares a cell with a unit, the one with the larger baseY is
                // drawn last, so it appears in front. Only the first such unit reorders the
                // player. Later units in the same cell are drawn over both.
                if (!hit && row == game.hero.tileRow
                        && col == game.hero.tileCol) {
                    hit = true;
                    if (game.hero.baseY >= game.units[u].baseY) {
                        game.units[u].draw(offsetX, offsetY);
                        game.hero.draw(offsetX, offsetY);
                    } else {
                        game.hero.draw(offsetX, offsetY);
                        game.units[u].draw(offsetX, offsetY);
                    }
                } else {
                    game.units[u].draw(offsetX, offsetY);
                }
            }
            ++u;
        }
        return hit;
    }

    /**
     * Bubble type 1 grows its black box about its centre over seven calls, at 20, 50, 80, 94, 98,
     * 99 and 100 percent, and shows text only once zoomStep reaches 7. Other types draw centred
     * text with no box.
     */
    public final void drawOverlay() {
        int percent;
        // 文字框縮放顯示
        if (game.bubbleType == 1) {
            percent = 100;
            if (game.zoomStep < 7) {
                if (game.zoomStep == 0) {
                    percent = 20;
                } else if (game.zoomStep == 1) {
                    percent = 50;
                } else if (game.zoomStep == 2) {
                    percent = 80;
                } else if (game.zoomStep == 3) {
                    percent = 94;
                } else if (game.zoomStep == 4) {
                    percent = 98;
                } else if (game.zoomStep == 5) {
                    percent = 99;
                } else if (game.zoomStep == 6) {
                    percent = 100;
                }
                game.zoomStep++;
            }
            // Scales about the box centre. For example, bubbleW 200 at 50 percent gives w 100 and
            // x = bubbleX + 100 - 50.
            int w = game.bubbleW * percent / 100;
            int h = game.bubbleH * percent / 100;
            int x = game.bubbleX + (game.bubbleW >> 1) - (w >> 1);
            int y = game.bubbleY + (game.bubbleH >> 1) - (h >> 1);
            // The clip is reset before the box clip is applied, so text and fill cannot spill
            // outside the current box size.
            game.resetClip(false);
            // 設定裁剪區域
            game.setClip(x, y, w, h);
            game.setColor(0);
            game.fillRect(x, y, w, h);
            if (game.zoomStep >= 7) {
                game.resetClip(false);
                game.setClip(x, y, w, h);
                game.setColor(game.textColor);
                int stringW = game.textWidth(game.textLines[0]);
                int textX = (game.screenWidth - stringW) >> 1;
                for (int line = 0; line < game.lineCount; line++) {
                    int lineY = game.bubbleTextY + line * (game.fontHeight + game.lineSpacing);
                    // Skips lines lying entirely above the top or below the bottom; the +2 keeps a
                    // line that is only partly visible.
                    if (lineY + game.fontHeight + 2 <= 0 || lineY >= game.screenHeight) {
                        continue;
                    }
                    game.drawString(game.textLines[line], textX, lineY, Graphics.TOP | Graphics.LEFT);
                }
            }

        } else {
            game.setColor(game.textColor);
            for (int line = 0; line < game.lineCount; line++) {
                int lineY = game.bubbleTextY + line * (game.fontHeight + game.lineSpacing);
                if (lineY + game.fontHeight + 2 <= 0 || lineY >= game.screenHeight) {
                    continue;
                }
                game.drawString(game.textLines[line], game.screenWidth >> 1, lineY, Graphics.TOP
                        | Graphics.HCENTER);
            }
        }

        // The label is hidden in story mode or when skipHidden is set.
        if (!game.storyMode && !game.skipHidden) {
            String txt = "跳过";
            // Variable 41 switches the label from skip to back.
            if (game.variables[41] == 1) {
                txt = "返回";
            }
            // Right-aligned and placed 2 px above the bottom edge.
            game.drawText(txt, game.screenWidth - game.textWidth(txt), game.screenHeight - game.fontHeight - 2, 0xFFFFFF, 0);
        }
    }

    /**
     * Paints one frame of the scripted screen selected by sceneStep. Several cases read sceneTimer
     * or tick, and case 19 advances waveStep. The skip label is drawn after every case, including
     * unknown steps.
     */
    public final void drawStateScreen() {
        switch (game.sceneStep) {
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
                // Steps 10 to 16 share the same background, two portraits, top and bottom
                // letterbox bars with dividers, and arrow frames.
                game.setColor(4792346);
                game.fillRect(0, 0, game.screenWidth, game.screenHeight);

                game.drawAnimFrame(game.graphics, game.portraitB, 0, game.leftX, game.introAnimY);
                game.drawAnimFrame(game.graphics, game.portraitC, 0, game.rightX, game.rightY);
                game.setColor(0);
                // Fills black from 0 to barTop and from letterboxBottom to the bottom; the
                // dividers are drawn on both edges.
                game.fillRect(0, 0, game.screenWidth, game.barTop);
                game.fillRect(0, game.letterboxBottom, game.screenWidth, game.screenHeight - game.letterboxBottom);
                game.uiPainter.drawDivider(0, game.barTop, game.screenWidth);
                game.uiPainter.drawDivider(0, game.letterboxBottom, game.screenWidth);

                // Arrows build up with the step. Step 12 shows one arrow, plus a second after
                // sceneTimer passes 8. Step 13 shows two, step 14 three plus a fourth after the
                // timer passes 8, and steps 15 and 16 show all four.
                if (game.sceneStep == 12) {
                    game.drawFrame(5, game.introAnimY + 10, 20, 21, 0, game.arrowImage);
                    if (game.sceneTimer > 8) {
                        game.drawFrame(5, game.introAnimY + 21 + 15, 20, 21, 2, game.arrowImage);
                    }
                } else if (game.sceneStep == 13) {
                    game.drawFrame(5, game.introAnimY + 10, 20, 21, 0, game.arrowImage);
                    game.drawFrame(5, game.introAnimY + 21 + 15, 20, 21, 2, game.arrowImage);
                } else if (game.sceneStep == 14) {
                    game.drawFrame(5, game.introAnimY + 10, 20, 21, 0, game.arrowImage);
                    game.drawFrame(5, game.introAnimY + 21 + 15, 20, 21, 2, game.arrowImage);
                    game.drawFrame(game.screenWidth - 20 - 5, game.introAnimY + 10, 20, 21, 1, game.arrowImage);
                    if (game.sceneTimer > 8) {
                        game.drawFrame(game.screenWidth - 20 - 5, game.introAnimY + 21 + 15, 20, 21, 3, game.arrowImage);
                    }
                } else if (game.sceneStep > 14) {
                    game.drawFrame(5, game.introAnimY + 10, 20, 21, 0, game.arrowImage);
                    game.drawFrame(5, game.introAnimY + 21 + 15, 20, 21, 2, game.arrowImage);
                    game.drawFrame(game.screenWidth - 20 - 5, game.introAnimY + 10, 20, 21, 1, game.arrowImage);
                    game.drawFrame(game.screenWidth - 20 - 5, game.introAnimY + 21 + 15, 20, 21, 3, game.arrowImage);
                }

                // Fades in a black overlay. The alpha is min(255, sceneTimer * 32), placed in the
                // top byte. For example, timer 4 gives 0x80000000, and timer 8 or more is capped
                // at 255.
                if (game.sceneStep == 16) {
                    int value = game.sceneTimer;
                    value <<= 5;
                    value = Math.min(255, value);
                    int color = value << 24 & 0xFF000000;
                    game.fillRectColor(0, 0, game.screenWidth, game.screenHeight, color);
                }
                break;
            // The same timer-driven black fade as step 16, drawn over whatever is already on
            // screen.
            case 18: {
                int value = game.sceneTimer;
                value <<= 5;
                value = Math.min(255, value);
                int color = value << 24 & 0xFF000000;
                game.fillRectColor(0, 0, game.screenWidth, game.screenHeight, color);

                break;
            }
            case 19:
                // While waveStep is below 20, the boss image is drawn one row at a time with a
                // sideways wobble. waveStep goes up by one on every call, because waveDelay
                // reaches 1 and is reset each time. The wobble's size shrinks linearly as (20 -
                // waveStep) / 20.
                if (game.waveStep < 20) {
                    if (game.bossImage != null) {
                        game.waveDelay++;
                        if (game.waveDelay == 1) {
                            game.waveStep++;
                            game.waveDelay = 0;
                        }

                        int bossY = 0;
                        int bossW = game.bossImage.getWidth();
                        int bossH = game.bossImage.getHeight();
                        int bossX = (game.screenWidth - bossW) >> 1;

                        if (game.waveStep <= 20) {
                            // The per-row phase t starts one past tick % 40 and wraps at 40. Rows
                            // with t 0..19 shift left and rows with t 20..39 shift right. The
                            // index rises 0..9 and falls 9..0 within each half, so waveOffsets
                            // needs at least ten entries.
                            int t = game.tick % 40;
                            int wave = 0;
                            for (int i = 0; i < game.screenHeight; i++) {
                                t++;
                                if (t >= 40) {
                                    t = 0;
                                }
                                if (t < 0) {
                                    wave = 0;
                                } else if (t < 10) {
                                    wave = t;
                                } else if (t < 20) {
                                    wave = -(t - 19);
                                } else if (t < 30) {
                                    wave = t - 20;
                                } else {
                                    wave = -(t - 20 - 19);
                                }
                                if (t < 20) {
                                    game.drawRegion(0, i + bossY, bossW, 1, bossX
                                                    - game.waveOffsets[wave] * (20 - game.waveStep) / 20,
                                            0 + bossY + i, game.bossImage);

                                } else {
                                    game.drawRegion(0, bossY + i, bossW, 1, bossX
                                                    + game.waveOffsets[wave] * (20 - game.waveStep) / 20,
                                            bossY + i, game.bossImage);

                                }
                            }
                        }
                    }
                }
                break;
            // Three 38-px strips of the boss image, from source y 72, 110 and 148, fill a 114-px
            // band centred vertically. Each strip blinks in on odd timer values over four frames,
            // then stays solid: strip 1 at timer 0..3, strip 2 at 4..7, strip 3 at 8..11.
            case 101:
                game.setColor(0);
                game.fillRect(0, 0, game.screenWidth, game.screenHeight);
                if (game.sceneTimer < 4) {
                    // 繪製第1帧
                    if (game.sceneTimer % 2 == 1) {
                        game.drawRegion(0, 72, game.screenWidth, 38, 0,
                                (game.screenHeight - 114) >> 1, game.bossImage);
                    }
                } else if (game.sceneTimer < 8) {
                    // 持續繪製第1帧
                    game.drawRegion(0, 72, game.screenWidth, 38, 0,
                            (game.screenHeight - 114) >> 1, game.bossImage);
                    // 繪製第2帧
                    if (game.sceneTimer % 2 == 1) {
                        game.drawRegion(0, 110, game.screenWidth, 38, 0,
                                ((game.screenHeight - 114) >> 1) + 38, game.bossImage);
                    }
                } else if (game.sceneTimer < 12) {
                    // 持續繪製第1帧
                    game.drawRegion(0, 72, game.screenWidth, 38, 0,
                            (game.screenHeight - 114) >> 1, game.bossImage);
                    // 持續繪製第2帧
                    game.drawRegion(0, 110, game.screenWidth, 38, 0,
                            ((game.screenHeight - 114) >> 1) + 38, game.bossImage);
                    // 繪製第3帧
                    if (game.sceneTimer % 2 == 1) {
                        game.drawRegion(0, 148, game.screenWidth, 38, 0,
                                ((game.screenHeight - 114) >> 1) + 76, game.bossImage);
                    }
                } else {
                    // 橫向滑動效果
                    game.slideOffsets[0] -= (game.sceneTimer << 1);

                    // From timer 12, each frame adds 2 * sceneTimer to the strips' horizontal
                    // region offsets, so the slide speeds up (24, then 26, and so on). Strips 1
                    // and 3 move one way and strip 2 the other.
                    game.slideOffsets[1] += (game.sceneTimer << 1);

                    game.slideOffsets[2] -= (game.sceneTimer << 1);
                    // 持續繪製第1帧
                    game.drawRegion(game.slideOffsets[0], 72, game.screenWidth, 38, 0,
                            (game.screenHeight - 114) >> 1, game.bossImage);
                    // 持續繪製第2帧
                    game.drawRegion(game.slideOffsets[1], 110, game.screenWidth, 38, 0,
                            ((game.screenHeight - 114) >> 1) + 38, game.bossImage);
                    // 持續繪製第3帧
                    game.drawRegion(game.slideOffsets[2], 148, game.screenWidth, 38, 0,
                            ((game.screenHeight - 114) >> 1) + 76, game.bossImage);
                }
                break;
            case 108:
            case 109:
                game.drawImage(game.bossImage, 0, game.bossImageY, 20);
                if (game.sceneStep >= 7) {
                    game.drawImage((Image) null, game.rightX, game.rightY,
                            20);
                }
                if (game.sceneStep >= 8) {
                    game.drawImage((Image) null, game.extraX, game.extraY,
                            20);
                }
                if (game.sceneStep >= 9) {
                    // The prompt swaps its two colours every three ticks, taken from tick % 6.
                    if (game.tick % 6 < 3) {
                        game.drawText("按任意键", 999, game.screenHeight - game.fontHeight - 2, 0, 0xFFFFFF,
                                20);
                    } else {
                        game.drawText("按任意键", 999, game.screenHeight - game.fontHeight - 2, 0xFFFFFF, 0,
                                20);
                    }
                }

                break;
            // Draws the same content as steps 108 and 109.
            case 107:
                game.drawImage(game.bossImage, 0, game.bossImageY, 20);
                if (game.sceneStep >= 7) {
                    game.drawImage((Image) null, game.rightX, game.rightY,
                            20);
                }
                if (game.sceneStep >= 8) {
                    game.drawImage((Image) null, game.extraX, game.extraY,
                            20);
                }
                if (game.sceneStep >= 9) {
                    if (game.tick % 6 < 3) {
                        game.drawText("按任意键", 999, game.screenHeight - game.fontHeight - 2, 0, 0xFFFFFF,
                                20);
                    } else {
                        game.drawText("按任意键", 999, game.screenHeight - game.fontHeight - 2, 0xFFFFFF, 0,
                                20);
                    }
                }
                break;
            case 103:
            case 104:
                if (game.sceneStep <= 4) {
                    game.setColor(0xFFFFFF);
                    game.fillRect(0, 0, game.screenWidth, game.screenHeight);
                    int tileW = ((Image) null).getWidth() / 3;
                    int tileCount = game.screenWidth / tileW + (game.screenWidth % tileW != 0 ? 1 : 0);
                    for (int tile = 0; tile < tileCount; tile++) {
                        game.drawFrame(tile * tileW, -5, tileW, ((Image) null).getHeight(), 1,
                                null);
                    }
                    game.drawImage(game.panelImage, game.rightX, game.rightY, Graphics.TOP
                            | Graphics.HCENTER);
                    for (int tile = 0; tile < tileCount; tile++) {
                        game.drawFrame(tile * tileW, game.screenHeight - ((Image) null).getHeight() + 5,
                                tileW, ((Image) null).getHeight(), 1, null);
                    }
                }
                if (game.sceneStep == 4) {
                    int tileW = ((Image) null).getWidth() / 3;
                    int tileCount = game.screenWidth / tileW + (game.screenWidth % tileW != 0 ? 1 : 0);
                    for (int tile = 0; tile < tileCount; tile++) {
                        game.drawFrame(tile * tileW, -5, tileW, ((Image) null).getHeight(), 1,
                                null);
                    }
                    game.drawImage(game.logoImage, game.logoX, game.logoY, 20);
                    for (int tile = 0; tile < tileCount; tile++) {
                        game.drawFrame(tile * tileW, game.screenHeight - ((Image) null).getHeight() + 5,
                                tileW, ((Image) null).getHeight(), 1, null);
                    }
                }
                break;
            // Steps 3 to 6 paint the background, portrait and right-hand image. All steps 0 to 6
            // then draw the letterbox, so it covers anything that overlaps the bars.
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
                int value;
                if (game.sceneStep >= 3) {

                    // A red flash on odd frames during state 6, or during state 4 while leftX
                    // is above -5.
                    if (game.sceneStep == 4 && game.leftX > -5 || game.sceneStep == 6) {
                        if (game.sceneTimer % 2 != 0) {
                            game.setColor(0xB70000);
                        } else {
                            game.setColor(0x49201A);

                        }
                    } else {
                        game.setColor(0x49201A);
                    }


                    game.fillRect(0, 0, game.screenWidth, game.screenHeight);

                    game.drawAnimFrame(game.graphics, game.portraitA, 0, game.leftX, game.introAnimY);

                    game.drawImage(game.rightImage,
                            game.rightX, game.rightY, Graphics.TOP
                                    | Graphics.LEFT);
                }
                game.setColor(0);
                game.fillRect(0, 0, game.screenWidth, game.barTop);
                game.fillRect(0, game.letterboxBottom, game.screenWidth, game.screenHeight - game.letterboxBottom);
                game.uiPainter.drawDivider(0, game.barTop, game.screenWidth);
                game.uiPainter.drawDivider(0, game.letterboxBottom, game.screenWidth);

                // Step 2 shows only the letterbox and the sceneTimer-driven black fade.
                if (game.sceneStep == 2) {
                    value = game.sceneTimer;
                    value <<= 5;
                    value = Math.min(255, value);
                    int color = value << 24 & 0xFF000000;

                    game.fillRectColor(0, 0, game.screenWidth, game.screenHeight, color);
                }
                break;
            // Steps 7 and 8 draw the same scene as steps 3 to 6 without the red flash. Step 8 adds
            // the fade.
            case 7:
            case 8:
                game.setColor(0x49201A);
                game.fillRect(0, 0, game.screenWidth, game.screenHeight);

                game.drawAnimFrame(game.graphics, game.portraitA, 0, game.leftX, game.introAnimY);

                game.drawImage(game.rightImage,
                        game.rightX, game.rightY, Graphics.TOP
                                | Graphics.LEFT);
                game.setColor(0);
                game.fillRect(0, 0, game.screenWidth, game.barTop);
                game.fillRect(0, game.letterboxBottom, game.screenWidth, game.screenHeight - game.letterboxBottom);

                game.uiPainter.drawDivider(0, game.barTop, game.screenWidth);
                game.uiPainter.drawDivider(0, game.letterboxBottom, game.screenWidth);
                if (game.sceneStep == 8 || game.sceneStep == 16) {
                    value = game.sceneTimer;
                    value <<= 5;
                    value = Math.min(255, value);
                    int color = value << 24 & 0xFF000000;
                    game.fillRectColor(0, 0, game.screenWidth, game.screenHeight, color);
                }

                break;
            default:
                break;
        }
        // Right-aligned at the bottom, using the same vertical offset as the overlay's label.
        int skipX = game.screenWidth - game
                .textWidth("跳过");
        game.drawText("跳过",
                skipX, game.screenHeight - game.fontHeight - 2, 0, 0xFFFFFF);
    }
}
