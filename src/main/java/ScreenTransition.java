/*
 * Paints screen transitions and overlays over whatever the owning GameState has already drawn, one
 * step per updateTransition call. Each effect is chosen by an entry of the owner's flags array and
 * driven by counters kept on the owner (fadeStep, snapshotStep, snapshotTick, waveTick), so the
 * start methods only arm flags and reset fadeStep. Several effects can run in one call; they are
 * painted in a fixed order, each over the last. fadeStep is shared, so each active stepped effect
 * increments it, and two running together each finish in fewer calls.
 */
import javax.microedition.lcdui.Image;

public final class ScreenTransition {

    public ScreenTransition(GameState owner) {
        fadeActive = false;
        paused = false;
        game = null;
        game = owner;
    }

    /**
     * Arms the overlay that starts opaque black and clears, and cancels the darkening overlay on
     * flags[1].
     */
    public final void startFadeIn() {
        game.flags[0] = true;
        game.flags[1] = false;
        game.fadeStep = 0;
    }

    /**
     * Arms the same clearing overlay through flags[10] instead of flags[0], cancels flags[9] and
     * calls the owner's prepareFadeOut.
     */
    public final void startFadeOut() {
        game.flags[9] = false;
        game.flags[10] = true;
        game.fadeStep = 0;
        game.prepareFadeOut();
    }

    /**
     * While paused, the black fill at the end of updateTransition covers every effect drawn before
     * it.
     */
    public final void setPaused(boolean flag) {
        paused = flag;
        fadeActive = flag;
    }

    public final void updateTransition() {
        int i = 0;
        if (game.flags[0] || game.flags[10]) {
            if (game.fadeStep < 8) {
                game.flags[1] = false;
                game.fadeStep++;
                // Alpha drops by 32 a step: step 1 gives 223, step 7 gives 31 and step 8 gives -1,
                // clamped to 0, so the eighth step leaves the scene fully visible.
                i = 255 - (game.fadeStep << 5);
                if (i < 0) {
                    i = 0;
                }
                i <<= 24;
                i &= 0xff000000;
                game.resetClip(false);
                int pixels[] = new int[game.screenWidth * game.screenHeight];
                for (int j = 0; j < pixels.length; j++) {
                    pixels[j] = i;
                }

                // With alpha processing, the array of screenWidth times screenHeight translucent
                // black pixels is blended over the screen; it is rebuilt on every step.
                game.graphics.drawRGB(pixels, 0, game.screenWidth, 0, 0,
                        game.screenWidth, game.screenHeight, true);
            } else {
                fadeActive = false;
                game.flags[0] = false;
                game.flags[10] = false;
            }
        }
        if (game.flags[1] || game.flags[9]) {
            if (game.fadeStep < 8) {
                game.fadeStep++;
                // Alpha rises by 32 a step, from 32 up to 224, and step 8 gives 256, clamped to
                // 255.
                i = game.fadeStep << 5;
                if (i > 255) {
                    i = 255;
                }
                i <<= 24;
                i &= 0xff000000;
                game.resetClip(false);
                int pixels[] = new int[game.screenWidth * game.screenHeight];
                for (int k = 0; k < pixels.length; k++) {
                    pixels[k] = i;
                }

                game.graphics.drawRGB(pixels, 0, game.screenWidth, 0, 0,
                        game.screenWidth, game.screenHeight, true);
            } else {
                // flags[1] and flags[9] are not cleared here, so this black fill repeats on every
                // later call while they stay set; flags[9] also flushes the screen.
                fadeActive = false;
                game.resetClip(false);
                game.setColor(0);
                game.fillRect(0, 0, game.screenWidth, game.screenHeight);
                if (game.flags[9]) {
                    game.flushScreen();
                }
            }
        }
        if (game.flags[4]) {
            int snapW = 0;
            // Running this wave effect cancels the shrinking effect on flags[8].
            game.flags[8] = false;
            if (game.snapshotStep < 20 && game.snapshot != null) {
                // snapshotTick is reset as soon as it reaches 1, so snapshotStep advances on every
                // call and the effect lasts 20 calls.
                game.snapshotTick++;
                if (game.snapshotTick == 1) {
                    game.snapshotStep++;
                    game.snapshotTick = 0;
                }
                snapW = game.snapshot.getWidth();
                game.snapshot.getHeight();
                // Minus binds tighter than shift, so this is (screenWidth - snapW) / 2, rounded
                // down, which centres the snapshot.
                int snapX = game.screenWidth - snapW >> 1;
                if (game.snapshotStep <= 20) {
                    // Each row takes the next phase of a 40-row cycle starting from waveTick; the
                    // index climbs 0 to 9 for phases 0-9, falls 9 to 0 for 10-19 and repeats for
                    // 20-39, while a negative phase uses index 0.
                    int phase = game.waveTick % 40;
                    int snapY = 0;
                    for (int k3 = 0; k3 < game.screenHeight; k3++) {
                        phase++;
                        if (phase >= 40) {
                            phase = 0;
                        }
                        i = 0;
                        if (phase < 0) {
                            i = 0;
                        } else if (phase < 10) {
                            i = phase;
                        } else if (phase < 20) {
                            i = -(phase - 19);
                        } else if (phase < 30) {
                            i = phase - 20;
                        } else {
                            i = -(phase - 20 - 19);
                        }
                        // Phases below 20 shift the row left, the rest right, by the table value
                        // scaled by (20 - snapshotStep) / 20, so the ripple dies out: at step 5 a
                        // table value of 8 moves the row 6 pixels.
                        if (phase < 20) {
                            game.drawRegion(0, k3, snapW, 1, snapX - game.waveTable[i]
                                    * (20 - game.snapshotStep) / 20, snapY + k3,
                                    game.snapshot);
                        } else {
                            game.drawRegion(0, k3, snapW, 1, snapX + game.waveTable[i]
                                    * (20 - game.snapshotStep) / 20, snapY + k3,
                                    game.snapshot);
                        }
                    }
                }
            } else {
                // Finishing swaps the snapshot for a 1x1 image, resets snapshotStep and clears
                // both snapshot flags.
                fadeActive = false;
                game.snapshot = null;
                game.snapshot = Image.createImage(1, 1);
                game.snapshotStep = 0;
                game.flags[4] = false;
                game.flags[8] = false;
            }
        }
        if (game.flags[5]) {
            if (game.fadeStep < 8) {
                game.fadeStep++;
                int l = 2;
                // Each of the eight steps has an even chance of a full white fill.
                i = Math.abs(game.random.nextInt()) % 2;
                if (i == 0) {
                    game.resetClip(false);
                    game.setColor(0xffffff);
                    game.fillRect(0, 0, game.screenWidth, game.screenHeight);
                }
            } else {
                game.flags[5] = false;
            }
        }
        if (game.flags[6] && (!paused)) {
            // The label is drawn in white near the bottom-left corner, sitting a font height plus
            // 2 pixels above the bottom, and is not drawn while paused.
            game.drawText("\u8FD4\u56DE", 2, game.screenHeight
                    - game.fontHeight - 2, 0xffffff,
                    0);
        }
        if (game.flags[7]) {
            // This runs after the wave branch, so the wave frame already drawn in this call stays,
            // and the cancel takes effect from the next call.
            game.flags[4] = false;
            game.flags[8] = false;
        }
        if (game.flags[8]) {
            game.resetClip(false);
            game.setColor(0);
            game.fillRect(0, 0, game.screenWidth, game.screenHeight);
            int snapW = 0;
            if (game.snapshotStep < 20 && game.snapshot != null) {
                game.snapshotTick++;
                if (game.snapshotTick == 1) {
                    game.snapshotStep++;
                    game.snapshotTick = 0;
                }
                snapW = game.snapshot.getWidth();
                game.snapshot.getHeight();
                int snapX = game.screenWidth - snapW >> 1;
                if (game.snapshotStep <= 20) {
                    int phase = game.waveTick % 40;
                    int snapY = 0;
                    for (int j5 = 0; j5 < game.screenHeight; j5++) {
                        phase++;
                        if (phase >= 40) {
                            phase = 0;
                        }
                        i = 0;
                        if (phase < 0) {
                            i = 0;
                        } else if (phase < 10) {
                            i = phase;
                        } else if (phase < 20) {
                            i = -(phase - 19);
                        } else if (phase < 30) {
                            i = phase - 20;
                        } else {
                            i = -(phase - 20 - 19);
                        }
                        if (phase < 20) {
                            // Each step narrows the row by 10 pixels and moves it 5 right, keeping
                            // it centred, while the wave amplitude grows as snapshotStep / 10: at
                            // step 4 rows are snapW - 40 wide and start 20 pixels right of snapX.
                            game.drawRegion(0, j5, snapW - game.snapshotStep * 10, 1,
                                    (snapX - game.waveTable[i]
                                            * game.snapshotStep / 10)
                                    + game.snapshotStep * 5, snapY + j5,
                                    game.snapshot);
                        } else {
                            game.drawRegion(0, j5, snapW - game.snapshotStep * 10, 1,
                                    (snapX + game.waveTable[i]
                                            * game.snapshotStep / 10)
                                    + game.snapshotStep * 5, snapY + j5,
                                    game.snapshot);
                        }
                    }

                }
            } else {
                // Unlike the wave branch, this leaves snapshotStep and flags[8] set.
                game.snapshot = null;
                game.snapshot = Image.createImage(1, 1);
                fadeActive = false;
            }
        }
        if (game.flags[14]) {
            if (game.particles == null) {
                // Returning here also skips the letterbox effects and the paused fill below.
                return;
            }
            int count = game.particles.length;
            game.setColor(0xffffff);
            for (int j2 = 0; j2 < count; j2++) {
                // Each particle is {x, y, kind} in world coordinates; on each call it drifts
                // sideways by randomRange(-1, 1) and falls by randomRange(1, 2).
                game.particles[j2][0] += (short) game.randomRange(-1, 1);
                game.particles[j2][1] += (short) game.randomRange(1, 2);
                // Map 6 still moves and wraps the particles but does not draw them.
                if (game.currentMap != 6) {
                    // Kind 0 is one pixel, kind 1 a 3x3 disc and kind 2 two 4x3 ovals offset by a
                    // pixel; other kinds move but are not drawn.
                    if (game.particles[j2][2] == 0) {
                        game.fillRect(game.particles[j2][0]
                                - game.cameraX, game.particles[j2][1]
                                - game.cameraY, 1, 1);
                    } else if (game.particles[j2][2] == 1) {
                        game.graphics.fillArc(game.particles[j2][0]
                                - game.cameraX, game.particles[j2][1]
                                - game.cameraY, 3, 3, 0, 360);
                    } else if (game.particles[j2][2] == 2) {
                        game.graphics.fillArc(game.particles[j2][0]
                                - game.cameraX, game.particles[j2][1]
                                - game.cameraY, 4, 3, 0, 360);
                        game.graphics.fillArc((game.particles[j2][0]
                                - game.cameraX) + 1, (game.particles[j2][1]
                                - game.cameraY) + 1, 4, 3, 0, 360);
                    }
                }
                // Only the first matching rule applies per call: leaving the left side wraps to
                // the right edge, leaving the right wraps to the left edge, falling a quarter
                // screen below the bottom respawns it near the top with a new kind, and rising
                // above the top respawns it below the bottom.
                if (game.particles[j2][0] - game.cameraX < 0) {
                    game.particles[j2][0] = (short) ((game.screenWidth - 1) + game.cameraX);
                } else if (game.particles[j2][0] - game.cameraX > game.screenWidth) {
                    game.particles[j2][0] = (short) game.cameraX;
                } else if ((game.particles[j2][1] - game.cameraY) > game.screenHeight
                        + (game.screenHeight >> 2)) {
                    game.particles[j2][0] = (short) game.randomRange(game.cameraX, game.cameraX + game.screenWidth);
                    game.particles[j2][1] = (short) (game.cameraY + game.randomRange(-40, game.screenHeight >> 2));
                    game.particles[j2][2] = (short) game.randomInt(3);
                } else if (game.particles[j2][1] - game.cameraY < 0) {
                    game.particles[j2][1] = (short) (game.cameraY + game.randomRange(game.screenHeight, game.screenHeight + 40));
                    game.particles[j2][2] = (short) game.randomInt(3);
                }
            }

        }
        if (game.flags[12]) {
            if (game.fadeStep < 8) {
                game.fadeStep++;
                game.resetClip(false);
                game.setColor(0);
                // The bars grow 3 pixels a step, the top one starting 4 pixels above the screen:
                // at step 3 both are 12 high, and the top bar ends at y 7, where its line is
                // drawn.
                game.fillRect(0, -4, game.screenWidth, (game.fadeStep + 1) * 3);
                game.fillRect(0, game.screenHeight - (game.fadeStep + 1) * 3,
                        game.screenWidth, (game.fadeStep + 1) * 3);
                game.drawHorizontalLine(0, (game.fadeStep + 1) * 3 - 4 - 1,
                        game.screenWidth);
                game.drawHorizontalLine(0, game.screenHeight
                        - (game.fadeStep + 1) * 3 - 1, game.screenWidth);
            } else {
                fadeActive = false;
                game.resetClip(false);
                game.setColor(0);
                // Once grown, fixed 24-pixel bars remain, the top bar ending at row 19 under its
                // line; modes 403 and 411 keep only the top bar, and flags[12] stays set, so the
                // bars are redrawn on every call.
                game.fillRect(0, -4, game.screenWidth, 24);
                if (game.mode != 403 && game.mode != 411) {
                    game.fillRect(0, (game.screenHeight - 24),
                            game.screenWidth, 24);
                }
                game.drawHorizontalLine(0, 19, game.screenWidth);
                if (game.mode != 403 && game.mode != 411) {
                    game.drawHorizontalLine(0, game.screenHeight - 24 - 1,
                            game.screenWidth);
                }
            }
        }
        if (game.flags[13]) {
            if (game.fadeStep < 8) {
                game.fadeStep++;
                game.resetClip(false);
                game.setColor(0);
                // The bars shrink from 21 pixels at step 1 to none at step 8, and the flag clears
                // itself when done.
                game.fillRect(0, -4, game.screenWidth, (8 - game.fadeStep) * 3);
                game.fillRect(0, game.screenHeight - (8 - game.fadeStep) * 3,
                        game.screenWidth, (8 - game.fadeStep) * 3);
                game.drawHorizontalLine(0, ((8 - game.fadeStep) * 3) - 4 - 1,
                        game.screenWidth);
                game.drawHorizontalLine(0, game.screenHeight - ((8 - game.fadeStep) * 3) - 1,
                        game.screenWidth);
            } else {
                fadeActive = false;
                game.flags[13] = false;
            }
        }
        if (paused) {
            game.resetClip(false);
            game.setColor(0);
            game.fillRect(0, 0, game.screenWidth, game.screenHeight);
            game.flushScreen();
        }
    }
    GameState game;
    boolean fadeActive;
    boolean paused;
}
