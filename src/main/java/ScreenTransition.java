import javax.microedition.lcdui.Image;

public final class ScreenTransition {

    /**
     * The owner supplies flags, fadeStep, screen size and graphics, and every effect reads and
     * writes them there.
     */
    public ScreenTransition(GameState owner) {
        fadeActive = false;
        paused = false;
        canvas = null;
        canvas = owner;
    }

    /**
     * fadeStep is shared by every stepped effect, so starting one resets the count for any other
     * effect still running.
     */
    public final void startFadeIn() {
        canvas.flags[0] = true;
        canvas.flags[1] = false;
        canvas.fadeStep = 0;
    }

    /**
     * Clears flag 9 and sets flag 10, so this reuses the fade-in branch of updateTransition, and
     * prepareFadeOut runs after fadeStep is reset.
     */
    public final void startFadeOut() {
        canvas.flags[9] = false;
        canvas.flags[10] = true;
        canvas.fadeStep = 0;
        canvas.prepareFadeOut();
    }

    /**
     * One flag drives both fields; while paused, every frame ends with a black fill and a flush.
     */
    public final void setPaused(boolean flag) {
        paused = flag;
        fadeActive = flag;
    }

    /**
     * Call once per frame after the scene is drawn; each active flag overlays its effect and
     * advances its own step, and the checks run in a fixed order.
     */
    public final void updateTransition() {
        int i = 0;
        if (canvas.flags[0] || canvas.flags[10]) {
            if (canvas.fadeStep < 8) {
                canvas.flags[1] = false;
                canvas.fadeStep++;
                // Alpha falls by 32 per step from 255, so step 1 gives 223, step 7 gives 31 and
                // step 8 goes below zero and is clamped to 0.
                i = 255 - (canvas.fadeStep << 5);
                if (i < 0) {
                    i = 0;
                }
                // Moves alpha into the top byte over black; a full-screen buffer is allocated each
                // frame, with size width times height.
                i <<= 24;
                i &= 0xff000000;
                canvas.resetClip(false);
                int pixels[] = new int[canvas.screenWidth * canvas.screenHeight];
                for (int j = 0; j < pixels.length; j++) {
                    pixels[j] = i;
                }

                canvas.graphics.drawRGB(pixels, 0, canvas.screenWidth, 0, 0,
                        canvas.screenWidth, canvas.screenHeight, true);
            } else {
                fadeActive = false;
                canvas.flags[0] = false;
                canvas.flags[10] = false;
            }
        }
        // Alpha rises by 32 per step, so step 8 gives 256, which is clamped to 255 for a fully
        // black overlay.
        if (canvas.flags[1] || canvas.flags[9]) {
            if (canvas.fadeStep < 8) {
                canvas.fadeStep++;
                i = canvas.fadeStep << 5;
                if (i > 255) {
                    i = 255;
                }
                i <<= 24;
                i &= 0xff000000;
                canvas.resetClip(false);
                int pixels[] = new int[canvas.screenWidth * canvas.screenHeight];
                for (int k = 0; k < pixels.length; k++) {
                    pixels[k] = i;
                }

                canvas.graphics.drawRGB(pixels, 0, canvas.screenWidth, 0, 0,
                        canvas.screenWidth, canvas.screenHeight, true);
            } else {
                // This branch leaves flags 1 and 9 set, so after step 8 it fills the screen black
                // on every frame.
                fadeActive = false;
                canvas.resetClip(false);
                canvas.setColor(0);
                canvas.fillRect(0, 0, canvas.screenWidth, canvas.screenHeight);
                if (canvas.flags[9]) {
                    canvas.flushScreen();
                }
            }
        }
        if (canvas.flags[4]) {
            int snapW = 0;
            canvas.flags[8] = false;
            // snapshotTick wraps at 1, so snapshotStep rises by one per frame and the effect lasts
            // 20 frames.
            if (canvas.snapshotStep < 20 && canvas.snapshot != null) {
                canvas.snapshotTick++;
                if (canvas.snapshotTick == 1) {
                    canvas.snapshotStep++;
                    canvas.snapshotTick = 0;
                }
                snapW = canvas.snapshot.getWidth();
                canvas.snapshot.getHeight();
                // Centres the snapshot horizontally; the shift binds after the subtraction, so it
                // halves the gap.
                int snapX = canvas.screenWidth - snapW >> 1;
                if (canvas.snapshotStep <= 20) {
                    // Each row's phase runs 0 to 39, and the index goes 0..9 then 9..0 twice; rows
                    // with phase under 20 shift left and the rest shift right. waveTable needs at
                    // least 10 entries.
                    int phase = canvas.waveTick % 40;
                    int snapY = 0;
                    for (int k3 = 0; k3 < canvas.screenHeight; k3++) {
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
                            // The offset shrinks linearly as snapshotStep nears 20; at step 10 it
                            // is half the table value.
                            canvas.drawRegion(0, k3, snapW, 1, snapX - canvas.waveTable[i]
                                    * (20 - canvas.snapshotStep) / 20, snapY + k3,
                                    canvas.snapshot);
                        } else {
                            canvas.drawRegion(0, k3, snapW, 1, snapX + canvas.waveTable[i]
                                    * (20 - canvas.snapshotStep) / 20, snapY + k3,
                                    canvas.snapshot);
                        }
                    }
                }
            } else {
                fadeActive = false;
                canvas.snapshot = null;
                // The snapshot is swapped for a 1x1 image rather than left null, so later width
                // reads still work.
                canvas.snapshot = Image.createImage(1, 1);
                canvas.snapshotStep = 0;
                canvas.flags[4] = false;
                canvas.flags[8] = false;
            }
        }
        if (canvas.flags[5]) {
            if (canvas.fadeStep < 8) {
                canvas.fadeStep++;
                int l = 2;
                // Each frame has about a 50 percent chance of a white flash, for 8 frames. The
                // value l is never read.
                i = Math.abs(canvas.random.nextInt()) % 2;
                if (i == 0) {
                    canvas.resetClip(false);
                    canvas.setColor(0xffffff);
                    canvas.fillRect(0, 0, canvas.screenWidth, canvas.screenHeight);
                }
            } else {
                canvas.flags[5] = false;
            }
        }
        if (canvas.flags[6] && (!paused)) {
            canvas.drawText("\u8FD4\u56DE", 2, canvas.screenHeight
                    - canvas.fontHeight - 2, 0xffffff,
                    0);
        }
        // Flag 7 cancels both snapshot effects, so it takes priority over flags 4 and 8 on this
        // frame.
        if (canvas.flags[7]) {
            canvas.flags[4] = false;
            canvas.flags[8] = false;
        }
        if (canvas.flags[8]) {
            canvas.resetClip(false);
            canvas.setColor(0);
            canvas.fillRect(0, 0, canvas.screenWidth, canvas.screenHeight);
            int snapW = 0;
            // Unlike flag 4, this draws on black and narrows the source strip by 10 pixels per
            // step while moving it right by 5, so it stays centred; the wave grows with the step.
            if (canvas.snapshotStep < 20 && canvas.snapshot != null) {
                canvas.snapshotTick++;
                if (canvas.snapshotTick == 1) {
                    canvas.snapshotStep++;
                    canvas.snapshotTick = 0;
                }
                snapW = canvas.snapshot.getWidth();
                canvas.snapshot.getHeight();
                int snapX = canvas.screenWidth - snapW >> 1;
                if (canvas.snapshotStep <= 20) {
                    int phase = canvas.waveTick % 40;
                    int snapY = 0;
                    for (int j5 = 0; j5 < canvas.screenHeight; j5++) {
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
                            canvas.drawRegion(0, j5, snapW - canvas.snapshotStep * 10, 1,
                                    (snapX - canvas.waveTable[i]
                                            * canvas.snapshotStep / 10)
                                    + canvas.snapshotStep * 5, snapY + j5,
                                    canvas.snapshot);
                        } else {
                            canvas.drawRegion(0, j5, snapW - canvas.snapshotStep * 10, 1,
                                    (snapX + canvas.waveTable[i]
                                            * canvas.snapshotStep / 10)
                                    + canvas.snapshotStep * 5, snapY + j5,
                                    canvas.snapshot);
                        }
                    }

                }
            } else {
                // Flag 8 is not cleared here, so after the snapshot ends the screen is filled
                // black every frame.
                canvas.snapshot = null;
                canvas.snapshot = Image.createImage(1, 1);
                fadeActive = false;
            }
        }
        if (canvas.flags[14]) {
            // With a null particles array this returns early, which also skips the bar, close-in
            // and pause effects below.
            if (canvas.particles == null) {
                return;
            }
            int count = canvas.particles.length;
            canvas.setColor(0xffffff);
            for (int j2 = 0; j2 < count; j2++) {
                // Each particle is a short triple: x, y and a shape kind from 0 to 2, stored in
                // world coordinates and offset by the camera when drawn. Particles move down by 1
                // to 2 and sideways by -1 to 1.
                canvas.particles[j2][0] += (short) canvas.randomRange(-1, 1);
                canvas.particles[j2][1] += (short) canvas.randomRange(1, 2);
                // Map 6 still moves and wraps the particles but does not draw them.
                if (canvas.currentMap != 6) {
                    if (canvas.particles[j2][2] == 0) {
                        canvas.fillRect(canvas.particles[j2][0]
                                - canvas.cameraX, canvas.particles[j2][1]
                                - canvas.cameraY, 1, 1);
                    } else if (canvas.particles[j2][2] == 1) {
                        canvas.graphics.fillArc(canvas.particles[j2][0]
                                - canvas.cameraX, canvas.particles[j2][1]
                                - canvas.cameraY, 3, 3, 0, 360);
                    } else if (canvas.particles[j2][2] == 2) {
                        canvas.graphics.fillArc(canvas.particles[j2][0]
                                - canvas.cameraX, canvas.particles[j2][1]
                                - canvas.cameraY, 4, 3, 0, 360);
                        canvas.graphics.fillArc((canvas.particles[j2][0]
                                - canvas.cameraX) + 1, (canvas.particles[j2][1]
                                - canvas.cameraY) + 1, 4, 3, 0, 360);
                    }
                }
                // Particles wrap sideways across the view. Those that fall a quarter-screen below
                // the bottom respawn near the top with a new shape, and those above the top move
                // below the view.
                if (canvas.particles[j2][0] - canvas.cameraX < 0) {
                    canvas.particles[j2][0] = (short) ((canvas.screenWidth - 1) + canvas.cameraX);
                } else if (canvas.particles[j2][0] - canvas.cameraX > canvas.screenWidth) {
                    canvas.particles[j2][0] = (short) canvas.cameraX;
                } else if ((canvas.particles[j2][1] - canvas.cameraY) > canvas.screenHeight
                        + (canvas.screenHeight >> 2)) {
                    canvas.particles[j2][0] = (short) canvas.randomRange(canvas.cameraX, canvas.cameraX + canvas.screenWidth);
                    canvas.particles[j2][1] = (short) (canvas.cameraY + canvas.randomRange(-40, canvas.screenHeight >> 2));
                    canvas.particles[j2][2] = (short) canvas.randomInt(3);
                } else if (canvas.particles[j2][1] - canvas.cameraY < 0) {
                    canvas.particles[j2][1] = (short) (canvas.cameraY + canvas.randomRange(canvas.screenHeight, canvas.screenHeight + 40));
                    canvas.particles[j2][2] = (short) canvas.randomInt(3);
                }
            }

        }
        if (canvas.flags[12]) {
            if (canvas.fadeStep < 8) {
                canvas.fadeStep++;
                canvas.resetClip(false);
                canvas.setColor(0);
                // The bars grow 3 pixels per step from y = -4; at step 8 each bar is 27 pixels
                // high, and the edge lines sit just inside them.
                canvas.fillRect(0, -4, canvas.screenWidth, (canvas.fadeStep + 1) * 3);
                canvas.fillRect(0, canvas.screenHeight - (canvas.fadeStep + 1) * 3,
                        canvas.screenWidth, (canvas.fadeStep + 1) * 3);
                canvas.drawHorizontalLine(0, (canvas.fadeStep + 1) * 3 - 4 - 1,
                        canvas.screenWidth);
                canvas.drawHorizontalLine(0, canvas.screenHeight
                        - (canvas.fadeStep + 1) * 3 - 1, canvas.screenWidth);
            } else {
                fadeActive = false;
                canvas.resetClip(false);
                canvas.setColor(0);
                // After the animation the bars hold at 24 pixels high. Screens 403 and 411 keep
                // only the top bar.
                canvas.fillRect(0, -4, canvas.screenWidth, 24);
                if (canvas.mode != 403 && canvas.mode != 411) {
                    canvas.fillRect(0, (canvas.screenHeight - 24),
                            canvas.screenWidth, 24);
                }
                canvas.drawHorizontalLine(0, 19, canvas.screenWidth);
                if (canvas.mode != 403 && canvas.mode != 411) {
                    canvas.drawHorizontalLine(0, canvas.screenHeight - 24 - 1,
                            canvas.screenWidth);
                }
            }
        }
        if (canvas.flags[13]) {
            if (canvas.fadeStep < 8) {
                canvas.fadeStep++;
                canvas.resetClip(false);
                canvas.setColor(0);
                // The reverse of flag 12: bar height (8 - step) * 3 shrinks to 0 at step 8, and
                // then the flag clears itself.
                canvas.fillRect(0, -4, canvas.screenWidth, (8 - canvas.fadeStep) * 3);
                canvas.fillRect(0, canvas.screenHeight - (8 - canvas.fadeStep) * 3,
                        canvas.screenWidth, (8 - canvas.fadeStep) * 3);
                canvas.drawHorizontalLine(0, ((8 - canvas.fadeStep) * 3) - 4 - 1,
                        canvas.screenWidth);
                canvas.drawHorizontalLine(0, canvas.screenHeight - ((8 - canvas.fadeStep) * 3) - 1,
                        canvas.screenWidth);
            } else {
                fadeActive = false;
                canvas.flags[13] = false;
            }
        }
        if (paused) {
            canvas.resetClip(false);
            canvas.setColor(0);
            canvas.fillRect(0, 0, canvas.screenWidth, canvas.screenHeight);
            canvas.flushScreen();
        }
    }
    GameState canvas;
    boolean fadeActive;
    boolean paused;
}
