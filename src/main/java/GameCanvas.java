/*
 * Runs a full-screen MIDP game canvas. run() builds the GameState and ManagerSetup, shows the
 * canvas and paints one frame synchronously. It then creates the SoundStateReset input handler and
 * a GameThread, and loops until shutdown() clears running, picking up size changes and repainting
 * on request. paint() reads the shared state through managerSetup.owner and branches on its phase,
 * mode, flags and counters to draw menus, startup screens, play, dialogue and overlays, advancing
 * some per-frame animation state as it draws. The key and pointer callbacks turn device codes into
 * numbered slots of the handler host's keysHeld and keysPressed arrays, but only once the handler
 * exists.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    /**
     * Loop condition for run(). It starts true and is cleared only by shutdown(), after which
     * run() leaves its loop and calls midlet.Exit().
     */
    private boolean running;
    /**
     * Value passed to midlet.DelayGameCanvas between loop passes. The constructor stores 60, but
     * run() writes 100 before every delay, so the loop always waits with 100.
     */
    private int frameDelay;
    private Display display;
    MainMIDlet midlet;
    /**
     * Null until run() creates it. paint checks it before drawing, and showNotify and hideNotify
     * check it before asking for a repaint.
     */
    ManagerSetup managerSetup;
    GameThread gameLoop;
    /**
     * Null until run() has painted its first frame. Every key and pointer callback checks it
     * before touching any key slot, so earlier input only records gameData.lastKey.
     */
    SoundStateReset inputHandler;
    boolean ready;
    /**
     * Created at the start of run() and shared with ManagerSetup, the input handler and the game
     * thread. hideNotify and shutdown also reach the music player through it.
     */
    private GameState gameData;

    public GameCanvas(MainMIDlet midlet, Display display) {
        managerSetup = null;
        gameLoop = null;
        gameData = null;
        inputHandler = null;
        running = true;
        ready = false;
        frameDelay = 60;
        this.midlet = null;
        this.display = display;
        this.midlet = midlet;
        // Full-screen mode gives the canvas the whole display, so the getWidth and getHeight
        // values polled in run() describe the full drawing area.
        setFullScreenMode(true);
    }

    /**
     * Draws one frame for whichever screen state the game state is in. Nothing is drawn until
     * run() has created the ManagerSetup. The painting flag stays true for the whole frame so other
     * code can tell a paint is in progress.
     */
    protected final void paint(Graphics graphics) {
        if (managerSetup != null) {
            ManagerSetup setup = managerSetup;
            setup.owner.painting = true;
            if (setup.owner != null) {
                // Storing the platform Graphics on the owner lets the owner's own helpers, such as
                // setColor, fillRect and drawImage, draw into this frame. The in-game snapshot
                // path below swaps it temporarily and restores it afterwards.
                setup.owner.graphics = graphics;
                // clipReset is a one-shot request. When it is set, the clip is widened to the
                // whole screen once and the flag is cleared, so a clip left over from earlier
                // drawing cannot cut this frame.
                if (setup.owner.clipReset) {
                    graphics.setClip(0, 0, setup.owner.screenWidth, setup.owner.screenHeight);
                }
                setup.owner.clipReset = false;
                graphics.setFont(setup.owner.font);
                // vertical offset used while the screen-shake effect is active
                int shakeOffset = 0;
                // Screen states: 0 is a blank white screen, 100 the main menu, 200, 1000 and 600
                // delegate to drawLoadingScreen or the UI painter, 300 is in-game play, 700 the startup
                // screens, and 1100 a two-part reveal.
                switch (setup.owner.phase) {
                    case 0:
                        // 16777215 is 0xFFFFFF, so phase 0 is a plain white screen.
                        graphics.setColor(16777215);
                        graphics.fillRect(0, 0, setup.owner.screenWidth, setup.owner.screenHeight);
                        break;
                    case 100: {
                        // The menu draws through its game reference, and screenId picks the
                        // sub-screen: 0 is the main list, 10 a slide transition, 100 save and
                        // load, 200 sound, 300 and 400 text pages, 800 a confirm image and 1000 a
                        // title image. Every sub-screen starts from the white fill above.
                        GameRef2 menuScreen = setup.owner.menuScreen;
                        menuScreen.game.setColor(16777215);
                        menuScreen.game.fillRect(0, 0, menuScreen.game.screenWidth, menuScreen.game.screenHeight);
                        switch (menuScreen.game.screenId) {
                            case 0:
                                menuScreen.game.drawImage(menuScreen.game.menuBackground, 0, 0, 20);
                                // (screenWidth - 154) >> 1 centres the 154-pixel divider, so on a
                                // 240-pixel screen it starts at x 43. The label row sits between
                                // this divider at menuY and the second one at menuY + 26.
                                menuScreen.game.uiPainter.drawDivider(menuScreen.game.screenWidth - 154 >> 1, menuScreen.game.menuY, 154);
                                // An x of 999 is passed through to drawText as it
                                // stands. The label is placed vertically so the text centres on
                                // the row 14 pixels below menuY.
                                menuScreen.game.drawText(MenuConfig.menuLabels[menuScreen.game.menuIndex], 999,
                                        menuScreen.game.menuY + 14 - (menuScreen.game.fontHeight >> 1), 4923904, 16767116);
                                menuScreen.game.uiPainter.drawDivider(menuScreen.game.screenWidth - 154 >> 1, menuScreen.game.menuY + 26, 154);
                                // The two selectors sit panelTop in from each edge at y menuY + 6.
                                // On even blinkFrame ticks each moves one pixel outward: the left
                                // one to panelTop - 17 and the right one to screenWidth - panelTop
                                // + 1. They pass 0 and 2 as their last argument.
                                menuScreen.game.uiPainter.drawSelector(menuScreen.game.panelTop - 16 + (menuScreen.game.blinkFrame % 2 == 0 ? -1 : 0),
                                        menuScreen.game.menuY + 14 - 8, 0);
                                menuScreen.game.uiPainter.drawSelector(menuScreen.game.screenWidth - menuScreen.game.panelTop + (menuScreen.game.blinkFrame % 2 == 0 ? 1 : 0),
                                        menuScreen.game.menuY + 14 - 8, 2);
                                break;
                            case 10: {
                                // diagonal slide transition, one row at a time
                                int width = menuScreen.game.screenWidth;
                                int height = menuScreen.game.screenHeight;
                                // split is the column where each row is cut. On a 240 by 320
                                // screen the margin is (320 - 240) >> 1 = 40, so rows 0 to 39 go
                                // wholly to the left part, rows above 280 go wholly to the right
                                // part, and row 100 splits at 240 - 60 = 180, giving a 45-degree
                                // cut. On a wide screen the cut starts at width - (width - height)
                                // / 2 and moves one column left per row.
                                for (int row = 0; row < height; row++) {
                                    int split;
                                    if (width > height) {
                                        split = width - (width - height) / 2 - row;
                                    } else {
                                        int margin = height - width >> 1;
                                        if (row < margin) {
                                            split = width;
                                        } else if (row > height - margin) {
                                            split = 0;
                                        } else {
                                            split = width - (row - margin);
                                        }
                                    }
                                    // The part left of split is passed -slideOffset on both axes
                                    // and the rest +slideOffset. As slideOffset grows, the two
                                    // sides of the diagonal are therefore placed further apart in
                                    // opposite directions.
                                    menuScreen.game.drawRegion(0, row, split, 1, 0 - menuScreen.game.slideOffset, row + 0 - menuScreen.game.slideOffset, null);
                                    menuScreen.game.drawRegion(split, row, width - split, 1, 0 + menuScreen.game.slideOffset + split,
                                            row + 0 + menuScreen.game.slideOffset, null);
                                }
                                break;
                            }
                            case 100:
                                menuScreen.game.uiPainter.drawBackground();
                                // The save info panel is left out while the yes/no confirmation
                                // is showing, because that dialog draws its own frame.
                                if (menuScreen.game.subState != 1) {
                                    menuScreen.game.uiPainter.showSaveInfo();
                                }
                                // subState 1 asks for confirmation and subState 2 shows the
                                // outcome. menuIndex 1 is the save entry and menuIndex 2 is the
                                // load entry. Loading always reports an empty slot here.
                                switch (menuScreen.game.subState) {
                                    case 1:
                                        if (menuScreen.game.menuIndex == 1) {
                                            menuScreen.game.uiPainter.showConfirmDialog("是否存储？", "是", "否");
                                        } else if (menuScreen.game.menuIndex == 2) {
                                            menuScreen.game.uiPainter.showConfirmDialog("是否读取？", "是", "否");
                                        }
                                        break;
                                    case 2:
                                        if (menuScreen.game.menuIndex == 1) {
                                            if (menuScreen.game.saveSucceeded) {
                                                menuScreen.game.uiPainter.showMessage("你已存储成功", true);
                                            } else {
                                                menuScreen.game.uiPainter.showMessage("此时无法存储！", false);
                                            }
                                        } else if (menuScreen.game.menuIndex == 2) {
                                            menuScreen.game.uiPainter.showMessage("空存档", true);
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case 200:
                                menuScreen.game.uiPainter.drawBackground();
                                // The sound settings screen reuses the yes/no dialog with a
                                // different heading and button labels.
                                menuScreen.game.uiPainter.showConfirmDialog("声音设置", "开", "关");
                                break;
                            case 300:
                                menuScreen.game.uiPainter.drawBackground();
                                // Both text pages use showItemList, and only the heading changes
                                // between them.
                                menuScreen.game.uiPainter.showItemList("游戏说明");
                                break;
                            case 400:
                                menuScreen.game.uiPainter.drawBackground();
                                menuScreen.game.uiPainter.showItemList("关于我们");
                                break;
                            case 800:
                                // Screen 800 sits on black. The confirm image is centred both
                                // ways: anchor 17 is HCENTER | TOP, and y is half the spare
                                // height. A prompt image sits 45 pixels above the bottom, and the
                                // soft-key images sit 30 pixels above the bottom, 10 pixels in
                                // from each side.
                                menuScreen.game.setColor(0);
                                menuScreen.game.fillRect(0, 0, menuScreen.game.screenWidth, menuScreen.game.screenHeight);
                                menuScreen.game.drawImage(menuScreen.game.confirmImage, menuScreen.game.screenWidth >> 1,
                                        menuScreen.game.screenHeight - menuScreen.game.confirmImage.getHeight() >> 1, 17);
                                menuScreen.game.drawImage(menuScreen.game.promptImage, menuScreen.game.screenWidth >> 1, menuScreen.game.screenHeight - 45, 17);
                                menuScreen.game.drawImage(menuScreen.game.leftSoftImage, 10, menuScreen.game.screenHeight - 30, 20);
                                menuScreen.game.drawImage(menuScreen.game.backSoftImage, menuScreen.game.screenWidth - 10 - menuScreen.game.backSoftImage.getWidth(),
                                        menuScreen.game.screenHeight - 30, 20);
                                break;
                            case 1000:
                                // titleImage can be null, and the screen then shows only the white
                                // fill drawn before the sub-screen switch.
                                if (menuScreen.game.titleImage != null) {
                                    menuScreen.game.drawImage(menuScreen.game.titleImage, 0, 0, 20);
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    }
                    case 200:
                        setup.owner.drawLoadingScreen();
                        break;
                    case 300: {
                        // The screen shake is active only while flags[3] is set. The whole
                        // scene is moved up by 5 pixels on odd blink ticks and by 0 on even ticks,
                        // so the image jitters every frame.
                        if (setup.owner.flags[3]) {
                            shakeOffset = -(setup.owner.blinkFrame % 2) * 5;
                            setup.owner.graphics.translate(0, shakeOffset);
                        }
                        // The camera is updated before anything in world space is drawn, because
                        // every world-space draw below subtracts cameraX and cameraY.
                        setup.owner.updateCamera();
                        setup.owner.resetClip(false);
                        // The frame is cleared to black before drawBackground, so areas the
                        // background does not cover cannot show the previous frame.
                        setup.owner.setColor(0);
                        setup.owner.fillRect(0, 0, setup.owner.screenWidth, setup.owner.screenHeight);
                        setup.owner.drawBackground();
                        drawMap: {
                            HudRenderer hud;
                            // The map and actors are skipped in scene 413 and while the transition
                            // is paused. scene 413 instead calls drawLoadingScreen after the transition
                            // update below.
                            if (setup.owner.mode != 413 && !setup.owner.transition.paused && (hud = setup.owner.hudRenderer).game != null) {
                                // The current Graphics is saved so that the snapshot path can
                                // redirect drawing and the end of this block can put it back.
                                Graphics savedGraphics = hud.game.graphics;
                                // While flag 4 or flag 8 is set, the map pass runs on snapshotStep
                                // 0 and on steps above 19, and steps 1 to 19 skip it. At step 0 a
                                // new screen-sized image is created, drawing is redirected into it
                                // and it is cleared to black, so that frame's map lands in the
                                // snapshot instead of on screen. On the skipped steps nothing was
                                // redirected, so the labelled break can jump past the restore.
                                if (hud.game.flags[4] || hud.game.flags[8]) {
                                    if (hud.game.snapshotStep == 0) {
                                        hud.game.snapshot = null;
                                        hud.game.snapshot = Image.createImage(hud.game.screenWidth, hud.game.screenHeight);
                                        hud.game.graphics = hud.game.snapshot.getGraphics();
                                        hud.game.setColor(0);
                                        hud.game.fillRect(0, 0, hud.game.screenWidth, hud.game.screenHeight);
                                    } else if (hud.game.snapshotStep <= 19) {
                                        break drawMap;
                                    }
                                }
                                // With entities null, the map, effect icons, movers, falling
                                // layers, effect sequences and highlight are all skipped. The
                                // debug text, HUD, floating texts and hero-phase icons below still
                                // run.
                                if (hud.game.entities != null) {
                                    // In player mode 6 the map is drawn cell by cell over the
                                    // visible rows and columns. This places the player, monsters
                                    // and effects in row order so nearer rows cover farther ones.
                                    if (hud.game.hero.actionType == 6) {
                                        // Cells run over firstRow to lastRow - 1 and firstCol to
                                        // lastCol - 1. The hero is drawn before the units and
                                        // animation steps of its own cell, so those draw over the
                                        // hero within that cell.
                                        for (int row = hud.game.firstRow; row < hud.game.lastRow; row++) {
                                            for (int col = hud.game.firstCol; col < hud.game.lastCol; col++) {
                                                if (row == hud.game.hero.tileRow && col == hud.game.hero.tileCol) {
                                                    hud.game.hero.draw(-hud.game.cameraX, -hud.game.cameraY);
                                                }
                                                hud.drawUnitsAt(row, col, -hud.game.cameraX, -hud.game.cameraY);
                                                hud.drawAnimStepsAt(row, col);
                                            }
                                        }
                                        // While the hero's special-move phase is 2, even blink ticks
                                        // paint the full screen in the flash colour and odd ticks
                                        // redraw the map. The flash image is then drawn at the
                                        // player's position on every tick.
                                        if (hud.game.hero.phase == 2) {
                                            if (hud.game.blinkFrame % 2 == 0) {
                                                if (hud.game.flashColor == 0) {
                                                    hud.game.setColor(16711680);
                                                } else if (hud.game.flashColor == 1) {
                                                    hud.game.setColor(23468);
                                                }
                                                hud.game.fillRect(0, 0, hud.game.screenWidth, hud.game.screenHeight);
                                            } else {
                                                hud.renderMap(hud.game.graphics);
                                            }
                                            if (hud.game.flashColor == 0) {
                                                hud.game.drawImage(hud.game.flashImageRed, hud.game.hero.offsetX, hud.game.hero.offsetY, 20);
                                            } else if (hud.game.flashColor == 1) {
                                                hud.game.drawImage(hud.game.flashImageBlue, hud.game.hero.offsetX, hud.game.hero.offsetY, 20);
                                            }
                                        }
                                    } else {
                                        // Outside mode 6 the whole map is drawn in one call, and
                                        // then effect icons, movers and falling layers are drawn
                                        // over it.
                                        hud.renderMap(hud.game.graphics);
                                        if (hud.game.effectsEnabled) {
                                            hud.game.resetClip(false);
                                            // Only effects whose visible flag is set get an icon.
                                            // Each icon is placed at startX + driftX and startY +
                                            // driftY in world space, shifted by the camera.
                                            for (int i = 0; i < hud.game.effects.size(); i++) {
                                                Offset marker = (Offset) hud.game.effects.elementAt(i);
                                                if (marker.visible) {
                                                    hud.game.drawImage(hud.game.screenImage,
                                                            marker.startX + marker.driftX - hud.game.cameraX,
                                                            marker.startY + marker.driftY - hud.game.cameraY, 20);
                                                }
                                            }
                                        }
                                        for (int i = 0; i < hud.game.movers.size(); i++) {
                                            SpriteMover mover = (SpriteMover) hud.game.movers.elementAt(i);
                                            // A mover that is active is sent on toward a point
                                            // 30 pixels above the player's centre, with its speed
                                            // reduced by one. If it then reports not active it is
                                            // dropped. Decrementing i after the removal keeps the
                                            // next element from being skipped.
                                            if (mover.isActive()) {
                                                mover.speed--;
                                                mover.step();
                                                mover.moveTo(hud.game.hero.baseX, hud.game.hero.baseY - 30);
                                                mover.applyVelocity();
                                            }
                                            if (!mover.isActive()) {
                                                hud.game.movers.removeElementAt(i);
                                                i--;
                                            } else {
                                                mover.draw(hud.game, -hud.game.cameraX, -hud.game.cameraY);
                                            }
                                        }
                                        // Six falling layers each keep their own y in fallY and
                                        // their own step table. Each frame a layer's y grows by
                                        // its current table entry and the index advances, wrapping
                                        // at the end of the table; a table {2, 3} moves the layer
                                        // 2, 3, 2, 3 pixels on successive frames. fallY itself is
                                        // not reset here. These x and y values are screen
                                        // coordinates with no camera offset, and only the second
                                        // layer is drawn at x 18.
                                        if (hud.game.showFalling) {
                                            hud.game.drawImage(hud.game.fallImageA, 0,
                                                    hud.game.fallY[0] += hud.game.fallSteps[0][hud.game.fallStepIndex[0]], 20);
                                            hud.game.fallStepIndex[0]++;
                                            if (hud.game.fallStepIndex[0] >= hud.game.fallSteps[0].length) {
                                                hud.game.fallStepIndex[0] = 0;
                                            }
                                            hud.game.drawImage(hud.game.fallImageA, 18,
                                                    hud.game.fallY[1] += hud.game.fallSteps[1][hud.game.fallStepIndex[1]], 20);
                                            hud.game.fallStepIndex[1]++;
                                            if (hud.game.fallStepIndex[1] >= hud.game.fallSteps[1].length) {
                                                hud.game.fallStepIndex[1] = 0;
                                            }
                                            hud.game.drawImage(hud.game.fallImageB, 0,
                                                    hud.game.fallY[2] += hud.game.fallSteps[2][hud.game.fallStepIndex[2]], 20);
                                            hud.game.fallStepIndex[2]++;
                                            if (hud.game.fallStepIndex[2] >= hud.game.fallSteps[2].length) {
                                                hud.game.fallStepIndex[2] = 0;
                                            }
                                            hud.game.drawImage(hud.game.fallImageA, 0,
                                                    hud.game.fallY[3] += hud.game.fallSteps[3][hud.game.fallStepIndex[3]], 20);
                                            hud.game.fallStepIndex[3]++;
                                            if (hud.game.fallStepIndex[3] >= hud.game.fallSteps[3].length) {
                                                hud.game.fallStepIndex[3] = 0;
                                            }
                                            hud.game.drawImage(hud.game.fallImageB, 0,
                                                    hud.game.fallY[4] += hud.game.fallSteps[4][hud.game.fallStepIndex[4]], 20);
                                            hud.game.fallStepIndex[4]++;
                                            if (hud.game.fallStepIndex[4] >= hud.game.fallSteps[4].length) {
                                                hud.game.fallStepIndex[4] = 0;
                                            }
                                            hud.game.drawImage(hud.game.fallImageC, 0,
                                                    hud.game.fallY[5] += hud.game.fallSteps[5][hud.game.fallStepIndex[5]], 20);
                                            hud.game.fallStepIndex[5]++;
                                            if (hud.game.fallStepIndex[5] >= hud.game.fallSteps[5].length) {
                                                hud.game.fallStepIndex[5] = 0;
                                            }
                                        }
                                    }
                                    // variables[47] selects an effect sequence, and its frames are
                                    // shown until effectFrame runs past the end of that sequence.
                                    // The value 10 is handled separately and draws four icons
                                    // around the player: above, left, right and below, each offset
                                    // 40 pixels horizontally or in fixed steps vertically.
                                    if (hud.game.variables[47] > 0 && hud.game.variables[47] != 10
                                            && hud.game.effectFrame < hud.game.effectSequences[hud.game.variables[47]].length) {
                                        hud.drawIconOverHero(hud.game.effectSequences[hud.game.variables[47]][hud.game.effectFrame]);
                                    } else if (hud.game.variables[47] == 10) {
                                        // Example: with the hero at (100, 200) and the camera at
                                        // (0, 0), the four icons land at (85, 120), (45, 160),
                                        // (125, 160) and (85, 210).
                                        hud.drawIconAt(2, hud.game.hero.baseX - hud.game.cameraX - 15,
                                                hud.game.hero.baseY - hud.game.cameraY - 80);
                                        hud.drawIconAt(4, hud.game.hero.baseX - hud.game.cameraX - 15 - 40,
                                                hud.game.hero.baseY - hud.game.cameraY - 40);
                                        hud.drawIconAt(6, hud.game.hero.baseX - hud.game.cameraX - 15 + 40,
                                                hud.game.hero.baseY - hud.game.cameraY - 40);
                                        hud.drawIconAt(8, hud.game.hero.baseX - hud.game.cameraX - 15,
                                                hud.game.hero.baseY - hud.game.cameraY + 10);
                                    } else if (hud.game.savePointCount > 0 && !hud.game.inMenu) {
                                        hud.drawIconOverHero(5);
                                    }
                                    // The highlight rectangle is stored in world coordinates and
                                    // converted to screen space by subtracting the camera.
                                    if (hud.game.highlightVisible) {
                                        hud.game.setColor(hud.game.highlightColor);
                                        hud.game.fillRect(hud.game.highlightX - hud.game.cameraX, hud.game.highlightY - hud.game.cameraY,
                                                hud.game.highlightWidth, hud.game.highlightHeight);
                                    }
                                }
                                // debugText is compared with the literal text "null", so it is
                                // drawn only when it holds anything else. It is right-aligned
                                // against the top edge, passed 0 and white as its two colours, and
                                // hidden while the state overlay is open.
                                if (!hud.game.debugText.equals("null") && !hud.game.overlayOpen) {
                                    hud.game.drawText(hud.game.debugText, hud.game.screenWidth - hud.game.font.stringWidth(hud.game.debugText), 0, 0,
                                            16777215);
                                }
                                // The HUD is drawn only when all five conditions hold: no overlay,
                                // introStage above 3, mode 401, variables[49] equal to 0 and no
                                // cutscene.
                                if (!hud.game.overlayOpen && hud.game.introStage > 3 && hud.game.mode == 401 && hud.game.variables[49] == 0
                                        && !hud.game.inCutscene) {
                                    hud.drawHud();
                                }
                                // Each floating text uses ticksLeft as a frame countdown. Style 0
                                // rises 4 pixels per frame and style 2 rises 2 pixels per frame. A
                                // text is removed once the countdown reaches 0, and i is stepped
                                // back so the next element is not skipped.
                                for (int i = 0; i < hud.game.floatingTexts.size(); i++) {
                                    MenuItem text = (MenuItem) hud.game.floatingTexts.elementAt(i);
                                    text.ticksLeft--;
                                    if (text.style == 0) {
                                        text.worldY -= 4;
                                    } else if (text.style == 2) {
                                        text.worldY -= 2;
                                    }
                                    if (text.ticksLeft <= 0) {
                                        hud.game.floatingTexts.removeElementAt(i);
                                        i--;
                                    } else {
                                        // length is the number of characters in the label, used to
                                        // centre the number. Example: a style-0 label 123 has
                                        // length 3 and starts 12 pixels left of worldX, which is
                                        // half of three 8-pixel digits. Style 1 uses 14 by 20
                                        // digits shifted left 12 pixels per character and up 33.
                                        // This loop moves only styles 0 and 2 upward.
                                        int length = String.valueOf(text.label).length();
                                        if (text.style == 0) {
                                            hud.game.drawNumber(hud.game.smallDigits, GameState.toDigits(text.label),
                                                    text.worldX - length * 4 - hud.game.cameraX, text.worldY - 6 - hud.game.cameraY, 8, 12);
                                        } else if (text.style == 1) {
                                            hud.game.drawNumber(hud.game.largeDigits, GameState.toDigits(text.label),
                                                    text.worldX - length * 12 - hud.game.cameraX, text.worldY - 33 - hud.game.cameraY, 14, 20);
                                        } else if (text.style == 2) {
                                            // Style 2 labels alternate between two colours on
                                            // successive blink ticks to flash.
                                            if (hud.game.blinkFrame % 2 == 0) {
                                                // The style-2 label is centred on worldX by half its
                                                // text width, then shifted 2 pixels right and 23 up.
                                                // Only the first colour changes between ticks
                                                // (16744192 on even ticks, 16719104 on odd ticks),
                                                // and the second colour stays white.
                                                hud.game.drawText(text.label,
                                                        text.worldX - (hud.game.textWidth(text.label) >> 1) - hud.game.cameraX + 2,
                                                        text.worldY - 23 - hud.game.cameraY, 16744192, 16777215);
                                            } else {
                                                hud.game.drawText(text.label,
                                                        text.worldX - (hud.game.textWidth(text.label) >> 1) - hud.game.cameraX + 2,
                                                        text.worldY - 23 - hud.game.cameraY, 16719104, 16777215);
                                            }
                                        }
                                    }
                                }
                                // During a mode-6 special move, phase 1 shows the player's current
                                // effect icon over the hero and phase 3 shows icon 12. Phase 2 is
                                // handled with the map above.
                                if (hud.game.hero.actionType == 6) {
                                    if (hud.game.hero.phase == 1) {
                                        hud.drawIconOverHero(hud.game.playerEffect);
                                    } else if (hud.game.hero.phase == 3) {
                                        hud.drawIconOverHero(12);
                                    }
                                }
                                // Restoring the saved Graphics ends any snapshot redirection, so
                                // the layers drawn after this block go to the screen.
                                hud.game.graphics = savedGraphics;
                            }
                        }
                        // The transition update runs on every in-game frame, whether or not the
                        // map block was drawn.
                        setup.owner.transition.updateTransition();
                        if (setup.owner.mode == 413) {
                            setup.owner.drawLoadingScreen();
                        }
                        // The foreground, state screen and status are drawn after the map and
                        // transition, so they sit on top of the scene.
                        setup.owner.drawForeground();
                        if (setup.owner.overlayOpen) {
                            setup.owner.hudRenderer.drawStateScreen();
                        }
                        setup.owner.drawStatus();
                        // choice -1 means the player is still being asked, 1 means the save
                        // succeeded and 2 means it failed. Any other value draws nothing.
                        if (setup.owner.inMenu) {
                            if (setup.owner.choice == -1) {
                                setup.owner.uiPainter.showConfirmDialogAlt("是否存档？", "是", "否");
                            } else if (setup.owner.choice == 1) {
                                setup.owner.uiPainter.showMessage("保存成功！", true);
                            } else if (setup.owner.choice == 2) {
                                setup.owner.uiPainter.showMessage("保存失败！", true);
                            }
                        }
                        // Undoing the shake here keeps the dialogue box and the mode-415 overlay
                        // below steady. The shake is applied again afterwards for the remaining
                        // layers. On even ticks shakeOffset is 0, so both translations change
                        // nothing.
                        if (setup.owner.flags[3]) {
                            setup.owner.graphics.translate(0, -shakeOffset);
                        }
                        switch (setup.owner.mode) {
                            case 403:
                            case 411: {
                                ActionQueue queue;
                                // Dialogue is drawn only while the transition is not paused and
                                // the queue holds script segments.
                                if (!setup.owner.transition.paused && (queue = setup.owner.actionQueue).segmentParts != null) {
                                    // The speaker, actor, expression and portrait arrays are all
                                    // indexed by the same segmentIndex, so they must stay the same
                                    // length as the script entries.
                                    short speaker = queue.segmentMapIds[queue.segmentIndex];
                                    short actor = queue.segmentNpcIds[queue.segmentIndex];
                                    short expression = queue.segmentEffects[queue.segmentIndex];
                                    // An expression is applied only once per entry, controlled by
                                    // expressionPending, and only when the speaker id equals the current
                                    // map id. A positive value is applied as state 2. A
                                    // negative value n is applied as state 3 with frame |n| - 1,
                                    // so -1 selects frame 0.
                                    if (speaker != 0 && speaker == queue.game.currentMap && expression != 0 && queue.expressionPending) {
                                        if (expression > 0) {
                                            queue.game.scriptRunner.playEvent(0, 0, queue.game.currentMap, actor, 2, expression, false);
                                        } else {
                                            queue.game.scriptRunner.playEvent(0, 0, queue.game.currentMap, actor, 3, Math.abs(expression) - 1, false);
                                        }
                                        queue.expressionPending = false;
                                    }
                                    int boxTop = queue.top;
                                    // box height in percent while the box is opening
                                    int percent = 100;
                                    // The box grows over the first seven cursor steps only when
                                    // typingMode is 0, or for a style-0 box whose speaker differs
                                    // from the previous entry. Because && binds tighter than ||, a
                                    // new speaker does not start the growth in other box styles.
                                    if (queue.cursor < 7 && (queue.typingMode == 0
                                            || queue.anchorMode == 0 && actor != 0 && queue.previousNpcId != actor)) {
                                        if (queue.cursor == 0) {
                                            percent = 20;
                                        } else if (queue.cursor == 1) {
                                            percent = 30;
                                        } else if (queue.cursor == 2) {
                                            percent = 50;
                                        } else if (queue.cursor == 3) {
                                            percent = 70;
                                        } else if (queue.cursor == 4) {
                                            percent = 80;
                                        } else if (queue.cursor == 5) {
                                            percent = 90;
                                        } else if (queue.cursor >= 6) {
                                            percent = 100;
                                        }
                                    }
                                    int width = queue.boxWidth;
                                    // Example: boxHeight 80 with cursor 2 gives 50 * 80 / 100 + 5
                                    // = 45. Styles 0 and 2 centre vertically, giving top = boxTop
                                    // + 40 - 22 = boxTop + 18, while style 1 keeps the bottom edge
                                    // fixed at top = boxTop + 35. A fully open box is 5 pixels
                                    // taller than boxHeight.
                                    int height = percent * queue.boxHeight / 100 + 5;
                                    // width is always boxWidth here, so left works out to boxX.
                                    int left = queue.boxX + (queue.boxWidth >> 1) - (width >> 1);
                                    int top = boxTop + (queue.boxHeight >> 1) - (height >> 1);
                                    if (queue.anchorMode == 1) {
                                        top = boxTop + queue.boxHeight - height;
                                    }
                                    short portrait = queue.portraitIds[queue.segmentIndex];
                                    byte portraitType = queue.portraitTypes[queue.segmentIndex];
                                    // Portraits sit above the box, with their bottom at the box's
                                    // top edge. They are skipped for box style 2 or a negative id.
                                    // portraitSide 1 moves a portrait to the right edge by adding
                                    // the box width minus the portrait width.
                                    if (portrait >= 0 && queue.anchorMode != 2) {
                                        if (portraitType == 1) {
                                            int portraitX = left;
                                            if (queue.portraitSide == 1) {
                                                portraitX += width - queue.game.picCache.clipWidth[portrait];
                                            }
                                            queue.game.drawImage(queue.game.picCache.images[portrait][0], portraitX,
                                                    top - queue.game.picCache.clipHeight[portrait], 20);
                                        } else if (portraitType == 2) {
                                            if (portrait >= 0) {
                                                int portraitX = left;
                                                if (queue.portraitSide == 1) {
                                                    portraitX += width - queue.game.animations.widths[portrait];
                                                }
                                                int frameCount = queue.game.animations.frames[portrait].length;
                                                queue.game.drawAnimFrame(queue.game.graphics, portrait, queue.animFrame, portraitX,
                                                        top - queue.game.animations.heights[portrait]);
                                                // Type-2 portraits animate. animLoops counts
                                                // finished passes, and once it reaches the
                                                // animation's loop count the last frame is held; a
                                                // loop count of -1 never stops. Example with 4
                                                // frames and loops 2: frames 0 to 3 play twice,
                                                // frame 0 is drawn once more, and then frame 3
                                                // stays.
                                                if (queue.animLoops >= queue.game.animations.loops[portrait] && queue.game.animations.loops[portrait] != -1) {
                                                    queue.animFrame = frameCount - 1;
                                                } else if (queue.animFrame == frameCount - 1) {
                                                    queue.animLoops++;
                                                    queue.animFrame = 0;
                                                } else {
                                                    queue.animFrame++;
                                                }
                                            }
                                        }
                                    }
                                    // The portrait is drawn before the box, so where they overlap
                                    // the box covers it.
                                    queue.game.drawBox(left, top, width, height, queue.anchorMode);
                                    // A style-0 box gets a pointer toward the speaking actor. The
                                    // pointer goes under the box when placement is 0 and above
                                    // it otherwise. An actor of -1 is the hero.
                                    if (queue.anchorMode == 0) {
                                        // Actor -1 points at the hero's baseX. Any other actor
                                        // indexes entities, so it must be a valid index there. The
                                        // pointer sits 5 pixels right of that x, in screen space.
                                        int pointerX = (actor == -1 ? queue.game.hero.baseX : queue.game.entities[actor].posX) - queue.game.cameraX + 5;
                                        if (queue.placement == 0) {
                                            queue.game.drawFrame(pointerX, top + height - 2, 12, 12, 1, null);
                                        } else {
                                            queue.game.drawFrame(pointerX, top - 10, 12, 12, 0, null);
                                        }
                                    }
                                    // Text starts inside the padding. lineAreaWidth is the box
                                    // width minus paddingX on both sides, and it sets the width of
                                    // the selection highlight.
                                    int textX = left + queue.game.paddingX;
                                    int textY = top + queue.game.padding;
                                    int lineAreaWidth = queue.boxWidth - (queue.game.paddingX << 1);
                                    int lineTotal = queue.lines.length;
                                    queue.game.resetClip(false);
                                    int revealed = queue.cursor;
                                    int shown = 0;
                                    // baseColor is reset from currentStringColor and colorIndex
                                    // starts at 0 on every paint, so the colour codes are replayed
                                    // from the beginning of the text each frame.
                                    queue.baseColor = queue.currentStringColor;
                                    int colorIndex = 0;
                                    int colorCount = 0;
                                    if (queue.colorCodes != null) {
                                        colorCount = queue.colorCodes.length;
                                    }
                                    // Style-2 text is centred vertically for lineIndex + 1 lines,
                                    // but never placed closer to the top than padding.
                                    if (queue.anchorMode == 2) {
                                        // Example: boxHeight 100, fontHeight 16, lineSpacing 4 and
                                        // lineIndex 1 give (100 - 20 * 2 + 4) >> 1 = 32, so two
                                        // lines start 32 pixels below top unless padding is
                                        // larger.
                                        textY = top + Math.max(queue.game.padding,
                                                queue.boxHeight - (queue.game.fontHeight + queue.game.lineSpacing) * (queue.lineIndex + 1) + queue.game.lineSpacing >> 1);
                                    }
                                    for (int line = 0; shown < revealed && line < lineTotal; line++) {
                                        if (queue.anchorMode == 2 && !queue.leftAligned) {
                                            int lineWidth = queue.game.font.stringWidth(queue.lines[line].toString());
                                            // Lines that are not left-aligned in style 2 are
                                            // centred one by one: the start is half the spare
                                            // width, but never less than left + paddingX.
                                            textX = Math.max(left + queue.game.paddingX, queue.boxWidth - lineWidth >> 1);
                                        }
                                        // A line is highlighted as a choice only when it carries a
                                        // selection id of 0 or more and is the selected line. The
                                        // fill spans lineAreaWidth and one font height.
                                        if (queue.selectionIds[line] >= 0 && line == queue.selectedIndex) {
                                            int selectionColor = queue.game.selectionColor();
                                            queue.game.setColor(selectionColor);
                                            queue.game.fillRect(textX, textY, lineAreaWidth, queue.game.fontHeight);
                                        }
                                        queue.game.setColor(queue.baseColor);
                                        int lineLength = queue.lines[line].length();
                                        int visible = Math.min(revealed - shown, lineLength);
                                        if (queue.colorCodes != null) {
                                            // draw the line in segments, switching color at each color offset
                                            int drawX = textX;
                                            int end;
                                            // Example: positions {0, 5}, two codes and a fully
                                            // shown 10-character line with shown at 0. The first
                                            // pass applies code 0, moves the index to 1 and draws
                                            // characters 0 to 4. The second pass finds position 5
                                            // reached, applies code 1, which is the last, and
                                            // draws characters 5 to 9. colorPositions needs at
                                            // least as many entries as colorCodes.
                                            for (int start = 0; start < visible; start = end) {
                                                // colorPositions are absolute character positions
                                                // across the whole text, and colorCodes hold
                                                // hexadecimal RGB strings. The line is cut at each
                                                // offset that falls inside it. Once the last code is
                                                // reached, the rest of the text keeps that colour.
                                                if (queue.colorPositions[colorIndex] <= shown + start) {
                                                    queue.baseColor = Integer.parseInt(queue.colorCodes[colorIndex].toString(), 16);
                                                    if (colorIndex < colorCount - 1) {
                                                        colorIndex++;
                                                        end = Math.min(visible, queue.colorPositions[colorIndex] - shown);
                                                    } else {
                                                        end = visible;
                                                    }
                                                } else {
                                                    end = Math.min(visible, queue.colorPositions[colorIndex] - shown);
                                                }
                                                if (end - start > 0) {
                                                    // start and end are offsets within this line and
                                                    // never exceed visible, so only revealed characters
                                                    // are drawn.
                                                    String part = queue.lines[line].toString().substring(start, end);
                                                    queue.game.setColor(queue.baseColor);
                                                    queue.game.drawString(part, drawX, textY, 20);
                                                    drawX += queue.game.font.stringWidth(part);
                                                }
                                            }
                                        } else {
                                            // Without colour codes, the line is cut to its visible
                                            // characters and drawn in baseColor.
                                            String lineText = queue.lines[line].toString();
                                            if (visible < lineLength) {
                                                lineText = lineText.substring(0, visible);
                                            }
                                            queue.game.drawString(lineText, textX, textY, 20);
                                        }
                                        // The full line length is added even when only part of the
                                        // line was shown, and this is what ends the loop once the
                                        // cursor has been passed.
                                        shown += lineLength;
                                        textY += queue.game.fontHeight + queue.game.lineSpacing;
                                    }
                                }
                                break;
                            }
                            case 415:
                                // Mode 415 draws the HUD renderer's overlay instead of a dialogue
                                // box.
                                setup.owner.hudRenderer.drawOverlay();
                                break;
                            default:
                                break;
                        }
                        if (setup.owner.flags[3]) {
                            setup.owner.graphics.translate(0, shakeOffset);
                        }
                        // drawOverlay runs after the shake is applied again, so it jitters along
                        // with the scene.
                        setup.owner.drawOverlay();
                        if (setup.owner.loadPromptVisible && setup.owner.currentMap != 55) {
                            // Integer.MIN_VALUE is 0x80000000, which drawRGB with processAlpha
                            // true reads as black at alpha 0x80, darkening the frame behind the
                            // prompt. The buffer holds one int per screen pixel, so a 240 by 320
                            // screen allocates 76800 ints on every frame the prompt is shown.
                            int shade = Integer.MIN_VALUE;
                            setup.owner.resetClip(false);
                            int[] pixels = new int[setup.owner.screenWidth * setup.owner.screenHeight];
                            for (int i = 0; i < pixels.length; i++) {
                                pixels[i] = shade;
                            }
                            setup.owner.graphics.drawRGB(pixels, 0, setup.owner.screenWidth, 0, 0, setup.owner.screenWidth, setup.owner.screenHeight, true);
                            // When the first save name holds the empty-slot label, only the image
                            // is drawn, centred. Otherwise the image moves up 100 pixels to make
                            // room for the load question and the left key. The right key label is
                            // drawn in both cases.
                            if (setup.owner.saveNames[0].equals("空存档")) {
                                setup.owner.drawImage(setup.owner.gameOverImage, setup.owner.screenWidth >> 1,
                                        setup.owner.screenHeight - setup.owner.gameOverImage.getHeight() >> 1, 17);
                            } else {
                                setup.owner.drawImage(setup.owner.gameOverImage, setup.owner.screenWidth >> 1,
                                        (setup.owner.screenHeight - setup.owner.gameOverImage.getHeight() >> 1) - 100, 17);
                                setup.owner.uiPainter.showConfirmDialogAlt("是否读档？", "是", "否");
                                setup.owner.drawLeftKey("确定");
                            }
                            setup.owner.drawRightKey("返回");
                        }
                        if (setup.owner.inCutscene && setup.owner.skipVisible) {
                            // The clip is reset to the full screen so that earlier clipping cannot
                            // hide the skip label in the bottom-right corner, 2 pixels above the
                            // bottom edge.
                            setup.owner.setClip(0, 0, setup.owner.screenWidth, setup.owner.screenHeight);
                            final String skipLabel = "跳过";
                            setup.owner.setColor(16777215);
                            if (setup.owner.mode == 415) {
                                setup.owner.drawString(skipLabel, setup.owner.screenWidth - setup.owner.textWidth(skipLabel), setup.owner.screenHeight - setup.owner.fontHeight - 2, 20);
                            } else {
                                setup.owner.drawString(skipLabel, setup.owner.screenWidth - setup.owner.textWidth(skipLabel), setup.owner.screenHeight - setup.owner.fontHeight - 2, 20);
                            }
                            break;
                        }
                        break;
                    }
                    case 600:
                        // The UI screen is drawn only while the transition is not paused. While it
                        // is paused, the loading screen is drawn instead.
                        if (setup.owner.uiPainter != null && !setup.owner.transition.paused) {
                            setup.owner.uiPainter.drawScreen();
                        }
                        if (setup.owner.transition.paused) {
                            setup.owner.drawLoadingScreen();
                            break;
                        }
                        break;
                    case 700:
                        // Startup screens are drawn only when loading has finished and the start
                        // screen needs no load. Otherwise the case falls through to the white fill
                        // below.
                        if (!setup.owner.loading && !setup.owner.startScreen.needsLoad) {
                            final GameRef startup = setup.owner.startupScreen;
                            switch (startup.owner.stage) {
                                case 1: {
                                    startup.owner.resetClip(false);
                                    if (startup.owner.soundChoice == 0) {
                                        startup.owner.setColor(16748544);
                                    } else {
                                        startup.owner.setColor(16777215);
                                    }
                                    startup.owner.setColor(0);
                                    startup.owner.fillRect(0, 0, startup.owner.screenWidth, startup.owner.screenHeight);
                                    // All six images must be loaded. Until then, stage 1 shows
                                    // only the black fill.
                                    if (startup.owner.logoImage != null && startup.owner.barImage != null && startup.owner.dotOnImage != null
                                            && startup.owner.dotOffImage != null && startup.owner.rightSoftImage != null && startup.owner.leftSoftImage != null) {
                                        startup.owner.drawImage(startup.owner.logoImage, startup.owner.screenWidth >> 1, 10, 17);
                                        int y;
                                        // The bar sits at x 24, 20 pixels below the logo, whose
                                        // top is at y 10.
                                        startup.owner.drawImage(startup.owner.barImage, 24, y = 10 + (startup.owner.logoImage.getHeight() + 20), 20);
                                        // Five dots start at x 78, spaced 27 pixels apart; the
                                        // first three use the on image and the last two the off
                                        // image. At the first dot, y moves down by half the height
                                        // difference so the dots centre on the bar; a 20-pixel bar
                                        // with 10-pixel dots adds 5.
                                        for (int i = 0; i < 5; i++) {
                                            if (i < 3) {
                                                startup.owner.drawImage(startup.owner.dotOnImage, 78 + i * 27,
                                                        i == 0
                                                        ? (y += startup.owner.barImage.getHeight() - startup.owner.dotOnImage.getHeight() >> 1)
                                                        : y, 20);
                                            } else {
                                                startup.owner.drawImage(startup.owner.dotOffImage, 78 + i * 27, y, 20);
                                            }
                                        }
                                        startup.owner.setColor(16777215);
                                        int centerX = startup.owner.screenWidth >> 1;
                                        // The question is drawn 48 pixels below the dot row, and
                                        // the prompt image one font height plus 5 below the
                                        // question. The soft-key images sit 30 pixels above the
                                        // bottom, 10 pixels in from each side.
                                        y += 48;
                                        startup.owner.drawString("是否开启音效", centerX, y, 17);
                                        startup.owner.drawImage(startup.owner.promptImage, startup.owner.screenWidth >> 1, y + (startup.owner.fontHeight + 5), 17);
                                        startup.owner.drawImage(startup.owner.leftSoftImage, 10, startup.owner.screenHeight - 30, 20);
                                        startup.owner.drawImage(startup.owner.rightSoftImage, startup.owner.screenWidth - 10 - startup.owner.rightSoftImage.getWidth(),
                                                startup.owner.screenHeight - 30, 20);
                                    }
                                    break;
                                }
                                case 2: {
                                    // Stage 2 needs all five splash images. If any is missing, it
                                    // draws nothing, not even the background.
                                    if (startup.owner.splashImage == null || startup.owner.splashFinalImage == null || startup.owner.splashFrame1 == null
                                            || startup.owner.splashFrame2 == null || startup.owner.splashFrame3 == null) {
                                        break;
                                    }
                                    startup.owner.drawImage(startup.owner.splashImage, 0, 0, 20);
                                    // Ticks below 6 show only the background, and ticks above 33
                                    // show the final image. Ticks 6 to 33 cycle three frames by
                                    // (splashTick - 5) % 3: tick 6 gives 1 and frame 2, tick 7
                                    // gives 2 and frame 3, and tick 8 gives 0 and frame 1. Every
                                    // overlay is drawn at (14, 118).
                                    if (startup.owner.splashTick < 6) {
                                        break;
                                    }
                                    if (startup.owner.splashTick > 33) {
                                        startup.owner.drawImage(startup.owner.splashFinalImage, 14, 118, 20);
                                        break;
                                    }
                                    if ((startup.owner.splashTick - 5) % 3 == 0) {
                                        startup.owner.drawImage(startup.owner.splashFrame1, 14, 118, 20);
                                        break;
                                    }
                                    if ((startup.owner.splashTick - 5) % 3 == 1) {
                                        startup.owner.drawImage(startup.owner.splashFrame2, 14, 118, 20);
                                        break;
                                    }
                                    if ((startup.owner.splashTick - 5) % 3 == 2) {
                                        startup.owner.drawImage(startup.owner.splashFrame3, 14, 118, 20);
                                        break;
                                    }
                                    break;
                                }
                                case 3: {
                                    startup.owner.setColor(0);
                                    startup.owner.fillRect(0, 0, startup.owner.screenWidth, startup.owner.screenHeight);
                                    startup.owner.resetClip(false);
                                    final String prompt = "开启声音？";
                                    final String hint = "(关闭声音提高速度)";
                                    int hintWidth = startup.owner.font.stringWidth(hint);
                                    // The box width is the screen width less 80, widened if needed
                                    // to fit the hint plus 6 pixels. The box is three font heights
                                    // tall and centred at 55% of the screen height. Example: a 240
                                    // by 320 screen with a 16-pixel font gives boxHeight 48, boxY
                                    // 176 - 24 = 152 and the question at y 160, with the hint one
                                    // font height lower.
                                    final int boxWidth = Math.max(startup.owner.screenWidth - 80, hintWidth + 6);
                                    final int boxHeight = (startup.owner.fontHeight << 1) + startup.owner.fontHeight;
                                    final int boxX = startup.owner.screenWidth - boxWidth >> 1;
                                    final int boxY = startup.owner.screenHeight * 550 / 1000 - (boxHeight >> 1);
                                    startup.owner.setColor(16766610);
                                    startup.owner.drawString(prompt, boxX + (boxWidth - startup.owner.font.stringWidth(prompt) >> 1),
                                            boxY + (boxHeight - (startup.owner.fontHeight << 1) >> 1), 20);
                                    startup.owner.setColor(9593144);
                                    startup.owner.drawString(hint, startup.owner.screenWidth >> 1,
                                            boxY + (boxHeight - (startup.owner.fontHeight << 1) >> 1) + startup.owner.fontHeight, 17);
                                    if (!startup.owner.loading && !startup.owner.startScreen.needsLoad) {
                                        startup.owner.drawLeftKey("是");
                                        startup.owner.drawRightKey("否");
                                    }
                                    break;
                                }
                                default:
                                    break;
                            }
                            break;
                        }
                        // While loading, or while the start screen still needs a load, phase 700
                        // shows a plain white screen.
                        graphics.setColor(16777215);
                        graphics.fillRect(0, 0, setup.owner.screenWidth, setup.owner.screenHeight);
                        break;
                    case 1000:
                        setup.owner.drawLoadingScreen();
                        break;
                    case 1100:
                        setup.owner.setColor(0);
                        setup.owner.fillRect(0, 0, setup.owner.screenWidth, setup.owner.screenHeight);
                        // Each image is revealed through a clip whose height grows as
                        // topOffset or bottomOffset grows. The clips start 20 pixels left of
                        // each image's centred anchor.
                        setup.owner.setClip((setup.owner.screenWidth >> 1) - 20 - 20, (setup.owner.screenHeight >> 1) - 100, 40, setup.owner.topOffset);
                        // Example: with topOffset 0 nothing of the top image shows, and at 30 its
                        // first 30 rows show. The top clip spans 20 pixels each side of its
                        // image's centre, while the bottom clip spans 20 pixels left and 40 right
                        // of its image's centre.
                        setup.owner.drawImage(setup.owner.topImage, (setup.owner.screenWidth >> 1) - 20, (setup.owner.screenHeight >> 1) - 100, 17);
                        setup.owner.setClip((setup.owner.screenWidth >> 1) + 20 - 20, (setup.owner.screenHeight >> 1) - 30, 60, setup.owner.bottomOffset);
                        setup.owner.drawImage(setup.owner.bottomImage, (setup.owner.screenWidth >> 1) + 20, (setup.owner.screenHeight >> 1) - 30, 17);
                        setup.owner.drawText("跳过", setup.owner.screenWidth - setup.owner.textWidth("跳过"),
                                setup.owner.screenHeight - setup.owner.fontHeight - 2, 0, 16777215);
                        break;
                    default:
                        break;
                }
                // pendingStop is set by hideNotify. It lays the pause panel over whatever the
                // current phase drew, using the same half-transparent black wash as the load
                // prompt.
                if (setup.owner.pendingStop) {
                    int shade = Integer.MIN_VALUE;
                    setup.owner.resetClip(false);
                    final int[] pixels = new int[setup.owner.screenWidth * setup.owner.screenHeight];
                    for (int i = 0; i < pixels.length; i++) {
                        pixels[i] = shade;
                    }
                    setup.owner.graphics.drawRGB(pixels, 0, setup.owner.screenWidth, 0, 0, setup.owner.screenWidth, setup.owner.screenHeight, true);
                    // panelWidth equals the screen width, so the panel spans the full width from x
                    // 0. It is 100 pixels tall and centred vertically, with a 90-pixel inner band
                    // inset 5 pixels from its top and bottom.
                    int panelWidth = setup.owner.screenWidth;
                    setup.owner.setColor(8996608);
                    setup.owner.fillRect(setup.owner.screenWidth - panelWidth >> 1, setup.owner.screenHeight - 100 >> 1, panelWidth, 100);
                    setup.owner.setColor(4330752);
                    setup.owner.fillRect(setup.owner.screenWidth - panelWidth >> 1, (setup.owner.screenHeight - 100 >> 1) + 5, panelWidth, 90);
                    setup.owner.setColor(16769645);
                    // The two message lines sit just above and at the vertical centre, centred
                    // horizontally by anchor 17.
                    setup.owner.drawString("游戏暂停中", setup.owner.screenWidth >> 1, (setup.owner.screenHeight >> 1) - setup.owner.fontHeight - 2, 17);
                    setup.owner.drawString("请按右软键继续", setup.owner.screenWidth >> 1, setup.owner.screenHeight >> 1, 17);
                    setup.owner.setColor(0);
                    // The right soft-key label gets a black backing box 4 pixels larger than the
                    // text, flush with the bottom-right corner, and the white text is drawn 2
                    // pixels in from that corner.
                    setup.owner.fillRect(setup.owner.screenWidth - setup.owner.textWidth("返回") - 4, setup.owner.screenHeight - setup.owner.fontHeight - 4,
                            setup.owner.textWidth("返回") + 4, setup.owner.fontHeight + 4);
                    setup.owner.setColor(16777215);
                    setup.owner.drawString("返回", setup.owner.screenWidth - setup.owner.textWidth("返回") - 2,
                            setup.owner.screenHeight - setup.owner.fontHeight - 2, 20);
                }
                final long currentTimeMillis;
                // Frames are counted per wall-clock second. Once a second has passed, fps takes
                // the count (at least 1), and the count restarts at 1 for the current frame.
                // Example: the frame that opened the window plus 14 more within the second give
                // fps 15 on the next paint.
                if ((currentTimeMillis = System.currentTimeMillis()) - setup.owner.lastFpsTime >= 1000L) {
                    setup.owner.fps = setup.owner.framesThisSecond;
                    setup.owner.fps = Math.max(1, setup.owner.framesThisSecond);
                    setup.owner.framesThisSecond = 1;
                    setup.owner.lastFpsTime = currentTimeMillis;
                } else {
                    ++setup.owner.framesThisSecond;
                }
                // frameCounter goes back to 0 after passing 999999, so it stays within six digits.
                ++setup.owner.frameCounter;
                if (setup.owner.frameCounter > 999999) {
                    setup.owner.frameCounter = 0;
                }
                setup.owner.painting = false;
            }
        }
    }

    /**
     * Main thread body. It builds the game state and ManagerSetup and shows the canvas. It then paints
     * one frame synchronously before creating the input handler. Key and pointer events that
     * arrive before then only set lastKey, because the handler is still null. Every 100 ms it
     * picks up size changes and repaints when the state asks for it.
     */
    public final void run() {
        // GameState receives this canvas and ManagerSetup receives both. owner is then set
        // explicitly, and paint reads everything through it.
        gameData = new GameState(this);
        managerSetup = new ManagerSetup(this, gameData);
        managerSetup.owner = gameData;
        // The canvas is shown before the synchronous repaint, so the first frame is painted and
        // serviced before the input handler and game thread exist.
        display.setCurrent(this);
        repaint();
        serviceRepaints();
        // The handler and game thread are created only after the first frame. The thread receives
        // the same state and handler that the key callbacks write into.
        inputHandler = new SoundStateReset(gameData);
        gameLoop = new GameThread(this, gameData, inputHandler);
        gameLoop.start();
        while (running) {
            final int width = getWidth();
            final int height = getHeight();
            // Both dimensions are written to the state before onResize runs, so onResize sees the
            // new size.
            if (width != gameData.screenWidth || height != gameData.screenHeight) {
                gameData.screenWidth = width;
                gameData.screenHeight = height;
                gameData.onResize();
            }
            // Repaints happen only when the state asks for one. serviceRepaints waits until the
            // paint is done, so this loop cannot request a second frame before the first has been
            // drawn.
            if (gameData.needsRepaint) {
                repaint();
                serviceRepaints();
            }
            frameDelay = 100;
            midlet.DelayGameCanvas(frameDelay);
        }
        // Reached only after shutdown() has cleared running.
        midlet.Exit();
    }

    public final void pointerPressed(final int x, final int y) {
        // Every input callback first sets gameData.lastKey to 100, before the handler check.
        gameData.lastKey = 100;
        if (inputHandler != null) {
            final SoundStateReset handler;
            (handler = inputHandler).host.inputActive = true;
            handler.host.inputChanged = true;
            // touches in the bottom corners act as the soft keys
            if (y > handler.host.screenHeight - 50) {
                if (x < 50) {
                    handler.host.keysHeld[12] = true;
                    handler.host.keysPressed[12] = true;
                } else if (x > handler.host.screenWidth - 50) {
                    handler.host.keysHeld[13] = true;
                    handler.host.keysPressed[13] = true;
                }
            }
        }
    }

    public final void pointerReleased(final int x, final int y) {
        // A touch release records lastKey only. The soft-key slots set by pointerPressed stay set
        // until other code clears them.
        gameData.lastKey = 100;
    }

    public final void keyPressed(final int keyCode) {
        gameData.lastKey = 100;
        if (inputHandler != null) {
            final SoundStateReset handler;
            (handler = inputHandler).host.inputActive = true;
            handler.host.inputChanged = true;
            // On press, soft keys are matched against GameState.leftSoftKey and rightSoftKey on
            // every platform. Slots 12 and 13 are the left and right soft keys, the same slots
            // pointerPressed uses.
            int softKey = 0;
            if (keyCode == GameState.leftSoftKey) {
                softKey = 1;
            } else if (keyCode == GameState.rightSoftKey) {
                softKey = 2;
            }
            if (softKey == 1) {
                handler.host.keysHeld[12] = true;
                handler.host.keysPressed[12] = true;
            } else if (softKey == 2) {
                handler.host.keysHeld[13] = true;
                handler.host.keysPressed[13] = true;
            }
            // Handset platform 4 maps letter pairs and keys -3 and -4 onto the same slots as the keypad.
            // Letter pairs that act as directions set both the direction slot and the matching
            // digit slot.
            if (handler.host.platform == 4) {
                switch (keyCode) {
                    // Codes -4 and -3 fill slots 11 and 10, the same slots as '#' and '*', and the
                    // space key fills slot 0 like the '0' key.
                    case -4:
                        handler.host.keysHeld[11] = true;
                        handler.host.keysPressed[11] = true;
                        break;

                    case -3:
                        handler.host.keysHeld[10] = true;
                        handler.host.keysPressed[10] = true;
                        break;

                    case 32: //' '
                        handler.host.keysHeld[0] = true;
                        handler.host.keysPressed[0] = true;
                        break;

                    case 98: //'b'
                    case 118: //'v'
                        handler.host.keysHeld[15] = true;
                        handler.host.keysPressed[15] = true;
                        handler.host.keysHeld[8] = true;
                        handler.host.keysPressed[8] = true;
                        break;

                    case 99: //'c'
                    case 120: //'x'
                        handler.host.keysHeld[7] = true;
                        handler.host.keysPressed[7] = true;
                        break;

                    case 100: //'d'
                    case 102: //'f'
                        handler.host.keysHeld[16] = true;
                        handler.host.keysPressed[16] = true;
                        handler.host.keysHeld[4] = true;
                        handler.host.keysPressed[4] = true;
                        break;

                    case 101: //'e'
                    case 114: //'r'
                        handler.host.keysHeld[1] = true;
                        handler.host.keysPressed[1] = true;
                        break;

                    case 103: //'g'
                    case 104: //'h'
                        handler.host.keysHeld[18] = true;
                        handler.host.keysPressed[18] = true;
                        handler.host.keysHeld[5] = true;
                        handler.host.keysPressed[5] = true;
                        break;

                    case 105: //'i'
                    case 117: //'u'
                        handler.host.keysHeld[3] = true;
                        handler.host.keysPressed[3] = true;
                        break;

                    case 106: //'j'
                    case 107: //'k'
                        handler.host.keysHeld[17] = true;
                        handler.host.keysPressed[17] = true;
                        handler.host.keysHeld[6] = true;
                        handler.host.keysPressed[6] = true;
                        break;

                    case 109: //'m'
                    case 110: //'n'
                        handler.host.keysHeld[9] = true;
                        handler.host.keysPressed[9] = true;
                        break;

                    case 116: //'t'
                    case 121: //'y'
                        handler.host.keysHeld[14] = true;
                        handler.host.keysPressed[14] = true;
                        handler.host.keysHeld[2] = true;
                        handler.host.keysPressed[2] = true;
                        break;

                    default:
                        break;
                }
            }
            // Keypad digits fill slots 0 to 9, '*' fills slot 10 and '#' fills slot 11. Each press
            // records a code in host.lastKey: digits 1 to 9 as themselves, '0' as 10, '*' as 11
            // and '#' as 12.
            switch (keyCode) {
                case 35: //'#'
                    handler.host.keysHeld[11] = true;
                    handler.host.keysPressed[11] = true;
                    handler.host.lastKey = 12;
                    break;

                case 42: //'*'
                    handler.host.keysHeld[10] = true;
                    handler.host.keysPressed[10] = true;
                    handler.host.lastKey = 11;
                    break;

                case 48: //'0'
                    handler.host.keysHeld[0] = true;
                    handler.host.keysPressed[0] = true;
                    handler.host.lastKey = 10;
                    break;

                case 49: //'1'
                    handler.host.keysHeld[1] = true;
                    handler.host.keysPressed[1] = true;
                    handler.host.lastKey = 1;
                    break;

                case 50: //'2'
                    handler.host.keysHeld[2] = true;
                    handler.host.keysPressed[2] = true;
                    handler.host.lastKey = 2;
                    break;

                case 51: //'3'
                    handler.host.keysHeld[3] = true;
                    handler.host.keysPressed[3] = true;
                    handler.host.lastKey = 3;
                    break;

                case 52: //'4'
                    handler.host.keysHeld[4] = true;
                    handler.host.keysPressed[4] = true;
                    handler.host.lastKey = 4;
                    break;

                case 53: //'5'
                    handler.host.keysHeld[5] = true;
                    handler.host.keysPressed[5] = true;
                    handler.host.lastKey = 5;
                    break;

                case 54: //'6'
                    handler.host.keysHeld[6] = true;
                    handler.host.keysPressed[6] = true;
                    handler.host.lastKey = 6;
                    break;

                case 55: //'7'
                    handler.host.keysHeld[7] = true;
                    handler.host.keysPressed[7] = true;
                    handler.host.lastKey = 7;
                    break;

                case 56: //'8'
                    handler.host.keysHeld[8] = true;
                    handler.host.keysPressed[8] = true;
                    handler.host.lastKey = 8;
                    break;

                case 57: //'9'
                    handler.host.keysHeld[9] = true;
                    handler.host.keysPressed[9] = true;
                    handler.host.lastKey = 9;
                    break;

                default:
                    break;
            }
            // getGameAction adds a second mapping on top of the raw code, so one key can fill two
            // slots; on a handset where '2' maps to UP, it sets slots 2 and 14. Slots 14 to 18 are
            // up, down, left, right and fire.
            final int gameAction = getGameAction(keyCode);
            switch (gameAction) {
                case GameCanvas.UP:
                    handler.host.keysHeld[14] = true;
                    handler.host.keysPressed[14] = true;
                    return;
                case GameCanvas.LEFT:
                    handler.host.keysHeld[16] = true;
                    handler.host.keysPressed[16] = true;
                    return;
                case GameCanvas.RIGHT:
                    handler.host.keysHeld[17] = true;
                    handler.host.keysPressed[17] = true;
                    return;
                case GameCanvas.DOWN:
                    handler.host.keysHeld[15] = true;
                    handler.host.keysPressed[15] = true;
                    return;
                case GameCanvas.FIRE:
                    handler.host.keysHeld[18] = true;
                    handler.host.keysPressed[18] = true;
                    // A fire key other than '5' also records lastKey 5. The '5' key already
                    // recorded it in the digit switch.
                    if (keyCode != 53) {
                        handler.host.lastKey = 5;
                        break;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Releases only clear flags, and input is marked inactive. The soft-key codes checked depend
     * on the handset platform: platforms 2, 3 and 10 use the alternate pair, and platform 4 also
     * accepts q/w and o/p.
     */
    public final void keyReleased(final int keyCode) {
        gameData.lastKey = 100;
        if (inputHandler != null) {
            final SoundStateReset handler;
            (handler = inputHandler).host.inputActive = false;
            handler.host.inputChanged = false;
            int softKey = 0;
            if (handler.host.platform == 2 || handler.host.platform == 3 || handler.host.platform == 10) {
                if (keyCode == GameState.altLeftSoftKey) {
                    softKey = 1;
                } else if (keyCode == GameState.altRightSoftKey) {
                    softKey = 2;
                }
            } else if (handler.host.platform == 4) {
                // On platform 4, codes -6 and -7 also count as the left and right soft keys,
                // alongside the letter pairs.
                switch (keyCode) {
                    case -6:
                    case 113: //'q'
                    case 119: //'w'
                        softKey = 1;
                        break;

                    case -7:
                    case 111: //'o'
                    case 112: //'p'
                        softKey = 2;
                        break;

                    default:
                        break;
                }
            } else if (keyCode == GameState.leftSoftKey) {
                softKey = 1;
            } else if (keyCode == GameState.rightSoftKey) {
                softKey = 2;
            }
            // Soft-key and platform-4 releases clear only the held flag. Any pending press flag stays
            // set for the consumer to clear.
            if (softKey == 1) {
                handler.host.keysHeld[12] = false;
            } else if (softKey == 2) {
                handler.host.keysHeld[13] = false;
            }
            if (handler.host.platform == 4) {
                switch (keyCode) {
                    case -4:
                        handler.host.keysHeld[11] = false;
                        break;

                    case -3:
                        handler.host.keysHeld[10] = false;
                        break;

                    case 32: //' '
                        handler.host.keysHeld[0] = false;
                        break;

                    case 98: //'b'
                    case 118: //'v'
                        handler.host.keysHeld[15] = false;
                        handler.host.keysHeld[8] = false;
                        break;

                    case 99: //'c'
                    case 120: //'x'
                        handler.host.keysHeld[7] = false;
                        break;

                    case 100: //'d'
                    case 102: //'f'
                        handler.host.keysHeld[16] = false;
                        handler.host.keysHeld[4] = false;
                        break;

                    case 101: //'e'
                    case 114: //'r'
                        handler.host.keysHeld[1] = false;
                        break;

                    case 103: //'g'
                    case 104: //'h'
                        handler.host.keysHeld[18] = false;
                        handler.host.keysHeld[5] = false;
                        break;

                    case 105: //'i'
                    case 117: //'u'
                        handler.host.keysHeld[3] = false;
                        break;

                    case 106: //'j'
                    case 107: //'k'
                        handler.host.keysHeld[17] = false;
                        handler.host.keysHeld[6] = false;
                        break;

                    case 109: //'m'
                    case 110: //'n'
                        handler.host.keysHeld[9] = false;
                        break;

                    case 116: //'t'
                    case 121: //'y'
                        handler.host.keysHeld[14] = false;
                        handler.host.keysHeld[2] = false;
                        break;

                    default:
                        break;
                }
            }
            // Releasing '1', '3', '5', '7', '9', '0', '*' or '#' clears its slots and stores the
            // negated press code in lastKey, for example -5 for '5' and -10 for '0'. Releasing
            // '2', '4', '6' or '8' instead clears the digit slot together with up, left, right or
            // down, calls releaseDirection and leaves lastKey unchanged.
            switch (keyCode) {
                case 35: //'#'
                    handler.host.keysHeld[11] = false;
                    handler.host.keysPressed[11] = false;
                    handler.host.lastKey = -12;
                    break;

                case 42: //'*'
                    handler.host.keysHeld[10] = false;
                    handler.host.keysPressed[10] = false;
                    handler.host.lastKey = -11;
                    break;

                case 48: //'0'
                    handler.host.keysHeld[0] = false;
                    handler.host.keysPressed[0] = false;
                    handler.host.lastKey = -10;
                    break;

                case 49: //'1'
                    handler.host.keysHeld[1] = false;
                    handler.host.keysPressed[1] = false;
                    handler.host.lastKey = -1;
                    break;

                case 50: //'2'
                    handler.host.keysHeld[2] = false;
                    handler.host.keysPressed[2] = false;
                    handler.host.keysHeld[14] = false;
                    handler.host.keysPressed[14] = false;
                    handler.host.releaseDirection();
                    break;

                case 51: //'3'
                    handler.host.keysHeld[3] = false;
                    handler.host.keysPressed[3] = false;
                    handler.host.lastKey = -3;
                    break;

                case 52: //'4'
                    handler.host.keysHeld[4] = false;
                    handler.host.keysPressed[4] = false;
                    handler.host.keysHeld[16] = false;
                    handler.host.keysPressed[16] = false;
                    handler.host.releaseDirection();
                    break;

                case 53: //'5'
                    handler.host.keysHeld[5] = false;
                    handler.host.keysPressed[5] = false;
                    handler.host.lastKey = -5;
                    break;

                case 54: //'6'
                    handler.host.keysHeld[6] = false;
                    handler.host.keysPressed[6] = false;
                    handler.host.keysHeld[17] = false;
                    handler.host.keysPressed[17] = false;
                    handler.host.releaseDirection();
                    break;

                case 55: //'7'
                    handler.host.keysHeld[7] = false;
                    handler.host.keysPressed[7] = false;
                    handler.host.lastKey = -7;
                    break;

                case 56: //'8'
                    handler.host.keysHeld[8] = false;
                    handler.host.keysPressed[8] = false;
                    handler.host.keysHeld[15] = false;
                    handler.host.keysPressed[15] = false;
                    handler.host.releaseDirection();
                    break;

                case 57: //'9'
                    handler.host.keysHeld[9] = false;
                    handler.host.keysPressed[9] = false;
                    handler.host.lastKey = -9;
                    break;

                default:
                    break;
            }
            // A game-action release clears its direction slot and calls releaseDirection. On
            // handsets that map '2', '4', '6' or '8' to directions, this repeats the clearing done
            // above. A fire key other than '5' stores -5.
            final int gameAction = getGameAction(keyCode);
            switch (gameAction) {
                case GameCanvas.UP:
                    handler.host.keysHeld[14] = false;
                    handler.host.keysPressed[14] = false;
                    handler.host.releaseDirection();
                    return;
                case GameCanvas.LEFT:
                    handler.host.keysHeld[16] = false;
                    handler.host.keysPressed[16] = false;
                    handler.host.releaseDirection();
                    return;
                case GameCanvas.RIGHT:
                    handler.host.keysHeld[17] = false;
                    handler.host.keysPressed[17] = false;
                    handler.host.releaseDirection();
                    return;
                case GameCanvas.DOWN:
                    handler.host.keysHeld[15] = false;
                    handler.host.keysPressed[15] = false;
                    handler.host.releaseDirection();
                    return;
                case GameCanvas.FIRE:
                    handler.host.keysHeld[18] = false;
                    handler.host.keysPressed[18] = false;
                    if (keyCode != 53) {
                        handler.host.lastKey = -5;
                        break;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Shown again after being hidden: clears every key and repaints. The pause set in hideNotify
     * is kept until the game clears it.
     */
    public final void showNotify() {
        if (inputHandler != null) {
            // Clearing every key on return means no key reads as held from before the canvas was
            // hidden.
            inputHandler.clearAllKeys();
        }
        // The managerSetup check keeps this from repainting before run() has set up the state.
        if (managerSetup != null && isShown()) {
            repaint();
            serviceRepaints();
        }
    }

    public final void hideNotify() {
        if (inputHandler != null) {
            inputHandler.clearAllKeys();
        }
        // pendingStop makes paint draw the pause panel, but it is set only while a music player
        // exists. All music is stopped at the same moment.
        if (gameData != null && gameData.midi != null) {
            gameData.pendingStop = true;
            gameData.midi.stopAll();
        }
        // The repaint request lets the pause panel be drawn as soon as painting resumes.
        if (managerSetup != null) {
            repaint();
            serviceRepaints();
        }
    }

    public final void shutdown() {
        // This needs run() to have created gameData and midi to still be set. Music is disabled
        // and stopped before the player is dropped. Clearing running lets run() leave its loop and
        // call midlet.Exit(). Afterwards, hideNotify no longer sets pendingStop because midi is
        // null.
        gameData.midi.enabled = false;
        gameData.midi.stopAll();
        gameData.midi = null;
        running = false;
    }
}
