/*
 * Plays one game character: its own frame animation, plus any number of mixed animations that run
 * alongside it. pathSteps holds one row per mixed animation, made of a column index into
 * gameState.mixAnis and a tick count. Each tick, advanceUnits spawns that column's units into
 * activeUnits and moves, animates and removes them. playAnimation steps the actor's own frame and
 * decides what happens when it ends, which can be death, drops, game over or a return to idle.
 * sortDrawOrder rebuilds drawOrder from activeUnits, and draw uses it to paint units with negative
 * layers behind the body and positive layers in front. Every method reads gameState, so an actor
 * built with the no-argument constructor needs gameState set before use.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class Actor {

    short state;
    byte stepCount;
    short targetId;
    /**
     * Picks how draw paints the body: 0 calls drawSprite, 1 calls drawAnimFrame, 2 calls
     * drawAnimFrameAlt. For 2, playAnimation also passes aniId through resolveTable. The default
     * of -1 draws no body.
     */
    byte drawMode;
    short aniId;
    /**
     * Index into the frame list of the current animation; playAnimation holds it on the last frame
     * when it must not loop.
     */
    byte frame;
    /**
     * Counts finished passes of the current animation; a finite animation stops once this reaches
     * its loop count.
     */
    byte loopCount;
    byte[] bytes;
    /**
     * Side 0 gets the game-over, menu hold, level-up and delayFrames handling in playAnimation. On
     * any other side, the end of action 7 removes the actor as a UnitAgent.
     */
    byte side;
    short[] idleAnims;
    short[] walkAnims;
    short[] attackAnims;
    short[] hitAnims;
    short[] deathAnims;
    short[] skillAnims;
    short[] castAnims;
    short[] itemAnims;
    short[] sightAnims;
    short[] guardAnims;
    short[] summonAnims;
    short[] jumpAnims;
    short[] fallAnims;
    short[] riseAnims;
    short[] specialAnims;
    short dropCount;
    short costCount;
    short baseX;
    short baseY;
    byte tileRow;
    byte tileCol;
    byte group;
    byte kind;
    byte dir;
    /**
     * Each row is {column index into gameState.mixAnis, current tick}; starts with no rows.
     */
    int[][] pathSteps;
    /**
     * AnimStep units spawned by advanceUnits, tagged by columnId so a row's units can be found and
     * removed together.
     */
    Vector activeUnits;
    byte actionType;
    /**
     * Index 1 is the current value and index 0 the value it is measured against, as in spawnDrops'
     * percentage; a current value of 0 or less leads to death in playAnimation.
     */
    int[] hp;
    int[] mp;
    int[] energyGauge;
    int startX;
    int startY;
    int spawnX;
    int spawnY;
    int pathLength;
    int[] experience;
    int levelUpPending;
    int lastTarget;
    int selectedId;
    int returnAnim;
    int skillId;
    byte nextAction;
    int lastHitAction;
    int hitY;
    int lockId;
    byte animTick;
    boolean waiting;
    /**
     * While above 0 and hp remains, each animation end uses up one count and holds the last frame
     * instead of finishing.
     */
    byte pauseFrames;
    /**
     * Counted down once per playAnimation call for side 0, whether or not the frame changes.
     */
    int delayFrames;
    boolean active;
    short range;
    boolean reachedGoal;
    boolean idle;
    /**
     * Indices into activeUnits in paint order; null when there are no units, so draw then paints
     * the body only.
     */
    private byte[] drawOrder;
    int screenX;
    int screenY;
    byte turnCount;
    short pushX;
    short pushY;
    /**
     * Set by advanceUnits when a primary move happens during action 3 or 8; while true, units
     * showing hitPushAnimId are pushed by pushX or pushY. None of these methods sets it back to
     * false.
     */
    boolean isHit;
    short moveSpeed;
    SpriteMover[] drops;
    /**
     * Left null by the no-argument constructor.
     */
    GameState gameState;

    /**
     * Steps every row in pathSteps once. It spawns the units whose start frame equals the row's
     * tick, updates the column's active units and removes the finished ones, then adds one to the
     * tick. Rows past their duration are removed at the end.
     */
    public final void advanceUnits() {
        int sz = this.pathSteps.length;
        // Marks rows to be removed after the main loop, so the loop's row indices do not shift
        // while it runs.
        boolean[] visited = new boolean[sz];
        // Indices of deferred units for the current row; set back to null after they are spawned.
        int[] deferred = null;
        for (int i = 0; i < sz; ++i) {
            int col = this.pathSteps[i][0];
            // A row that reaches its column's duration is held on the last tick and marked for
            // removal; its units are not spawned or stepped in this pass.
            if (this.pathSteps[i][1] >= this.gameState.mixAnis[col].duration) {
                this.pathSteps[i][1] = this.gameState.mixAnis[col].duration - 1;
                if (i == 0) continue;
                visited[i] = true;
                continue;
            }
            for (int k = 0; k < this.gameState.mixAnis[col].units.length; ++k) {
                AnimStep anim = this.gameState.mixAnis[col].units[k];
                // Primary units are never copied into the active list; only row 0 uses them to
                // move the actor itself, either by one fixed delta or by the delta for its current
                // frame.
                if (anim.primary) {
                    if (anim.primary && i == 0 && anim.moveType != 0) {
                        short dx = 0;
                        short dy = 0;
                        if (anim.moveType == 1) {
                            dx = anim.deltaX[0];
                            dy = anim.deltaY[0];
                        } else if (anim.moveType == 2 && this.pathSteps[i][1] - anim.startFrame >= 0 && this.pathSteps[i][1] - anim.startFrame < anim.deltaX.length) {
                            dx = anim.deltaX[this.pathSteps[i][1] - anim.startFrame];
                            dy = anim.deltaY[this.pathSteps[i][1] - anim.startFrame];
                        }
                        if (this.actionType == 8 || this.actionType == 3) {
                            this.isHit = true;
                        }
                        this.gameState.moveUnit(dx, dy, this, false);
                    }
                    continue;
                }
                // Non-primary units are spawned only on the tick equal to their startFrame, so
                // each is spawned once per run of the row.
                if (this.pathSteps[i][1] != anim.startFrame) continue;
                if (anim.deferred || anim.heroRelative) {
                    if (anim.heroRelative) {
                        AnimStep relativeCopy = new AnimStep(anim);
                        // Hero-relative units are placed at the hero's screen position plus the
                        // unit's offset, not at the actor's base.
                        relativeCopy.init(this.gameState.hero.screenX + anim.offsetX, this.gameState.hero.screenY + anim.offsetY);
                        this.activeUnits.addElement(relativeCopy);
                        continue;
                    }
                    if (!anim.deferred) continue;
                    deferred = GameState.appendInt(deferred, k);
                    continue;
                }
                anim = new AnimStep(anim);
                // Ordinary units are built from the template and placed at baseX and baseY plus
                // the template's offset.
                anim.init(this.baseX + this.gameState.mixAnis[col].units[k].offsetX, this.baseY + this.gameState.mixAnis[col].units[k].offsetY);
                this.activeUnits.addElement(anim);
            }
            if (deferred != null) {
                // about two thirds of the deferred units are spawned for sure, the rest by chance
                int spawnCount = deferred.length * 2 / 3;
                int spawned = 0;
                for (int k = 0; k < this.gameState.mixAnis[col].units.length; ++k) {
                    for (int m = 0; m < deferred.length; ++m) {
                        int remaining = deferred.length - m;
                        // A deferred unit is spawned when the units left are no more than the
                        // number still needed, or else by chance(500) while spawned has not gone
                        // past spawnCount. With 3 deferred units spawnCount is 2. If the first
                        // fails its roll, the next two are forced, because remaining 2 is not
                        // above 2 minus 0 and then 1 is not above 1.
                        if (k != deferred[m] || remaining > spawnCount - spawned && (spawned > spawnCount || !this.gameState.chance(500))) continue;
                        AnimStep src = this.gameState.mixAnis[col].units[k];
                        AnimStep deferredCopy = new AnimStep(src);
                        deferredCopy.init(this.baseX + src.offsetX, this.baseY + src.offsetY);
                        this.activeUnits.addElement(deferredCopy);
                        ++spawned;
                    }
                }
                deferred = null;
            }
            col = this.pathSteps[i][0];
            int cnt = this.activeUnits.size();
            boolean[] doneFlags = new boolean[cnt];
            int ii = cnt - 1;
            // Walks from the back so removeElementAt does not shift units that are still to be
            // visited.
            while (ii >= 0) {
                AnimStep step;
                int frameNo;
                int idx = -1;
                // Only units belonging to this row's column are updated; the others wait for their
                // own row.
                if ((step = (AnimStep) this.activeUnits.elementAt(ii)).columnId == col) {
                    idx = i;
                }
                if (idx >= 0) {
                    frameNo = this.pathSteps[idx][1];
                    // Elapsed is the row's tick minus the unit's start frame, so a unit spawned on
                    // tick 3 has elapsed 2 at tick 5. A negative value leaves the unit untouched.
                    step.elapsed = (byte) (frameNo - step.startFrame);
                    if (step.elapsed >= 0) {
                        int animId;
                        // A moving unit (moveType 1 or 2) finishes once elapsed reaches duration
                        // minus 1. For example, with duration 5 it finishes at elapsed 4. A unit
                        // with moveType 0 ends only through its frames.
                        if (step.moveType == 0 || step.elapsed < step.duration - 1) {
                            if (step.moveType == 1) {
                                // Units not showing the push animation drift by their own deltas, while
                                // the animation's units are pushed only when this actor was hit,
                                // vertically for direction 2 or 8 and horizontally otherwise.
                                if (step.type == 0 && step.index != step.game.hitPushAnimId) {
                                    step.posX += step.deltaX[0];
                                    step.posY += step.deltaY[0];
                                } else if (this.isHit && step.index == step.game.hitPushAnimId) {
                                    if (this.dir == 2 || this.dir == 8) {
                                        step.posY += this.pushY;
                                    } else {
                                        step.posX += this.pushX;
                                    }
                                }
                            } else if (step.moveType == 2) {
                                if (step.type == 0 && step.index != step.game.hitPushAnimId) {
                                    step.posX += step.deltaX[step.elapsed];
                                    step.posY += step.deltaY[step.elapsed];
                                } else if (this.isHit && step.index == step.game.hitPushAnimId) {
                                    if (this.dir == 2 || this.dir == 8) {
                                        step.posY += this.pushY;
                                    } else {
                                        step.posX += this.pushX;
                                    }
                                }
                            }
                            // Row and column only grow: each takes the larger of the old value and
                            // the tile under the position, then is clamped to one inside the first
                            // and last rows and columns. With tileHeight 16, posY 40 gives row 2.
                            step.row = (byte)Math.max(step.row, (byte)(step.posY / step.game.tileHeight));
                            step.col = (byte)Math.max(step.col, (byte)(step.posX / step.game.tileWidth));
                            if (step.row < step.game.firstRow + 1) {
                                step.row = (byte)(step.game.firstRow + 1);
                            } else if (step.row > step.game.lastRow - 1) {
                                step.row = (byte)(step.game.lastRow - 1);
                            }
                            if (step.col < step.game.firstCol + 1) {
                                step.col = (byte)(step.game.firstCol + 1);
                            } else if (step.col > step.game.lastCol - 1) {
                                step.col = (byte)(step.game.lastCol - 1);
                            }
                            // The first update after spawning only clears justStarted and does not
                            // advance the frame.
                            if (step.justStarted) {
                                step.justStarted = false;
                            } else if (step.primary) {
                                if (step.frame >= step.frameCount - 1 && step.moveType == 0) {
                                    step.finished = true;
                                }
                            } else {
                                animId = step.index;
                                // In type 1 the unit id goes through the lookup table first; a
                                // negative result means the unit is not animated this frame.
                                if (step.type != 1 || (animId = step.game.resolveTable(step.index)) >= 0) {
                                    frameNo = step.game.animations.frames[animId][step.frame];
                                    ++step.delay;
                                    // The frame moves on once delay reaches the duration of the
                                    // current frame id, so a frame with duration 3 shows for three
                                    // ticks.
                                    if (step.delay >= step.game.frameDurations[frameNo]) {
                                        step.delay = 0;
                                        ++step.frame;
                                        if (step.frame >= step.frameCount) {
                                            ++step.loopsDone;
                                            step.frame = 0;
                                            // A loop count of -1 restarts the frame without limit.
                                            // Such a unit with moveType 0 is still marked finished
                                            // after each pass, while moving units keep running
                                            // until their duration ends.
                                            if (step.game.animations.loops[animId] == -1) {
                                                step.loopsDone = 0;
                                                if (step.moveType == 0) {
                                                    step.finished = true;
                                                }
                                            } else if (step.loopsDone >= step.game.animations.loops[animId]) {
                                                // Once the loop count is used up, the unit holds its
                                                // last frame; only moveType 0 finishes here.
                                                step.loopsDone = step.game.animations.loops[animId];
                                                step.frame = (byte)(step.frameCount - 1);
                                                if (step.moveType == 0) {
                                                    step.finished = true;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        } else {
                            step.finished = true;
                        }
                    }
                    if (step.finished) {
                        doneFlags[ii] = true;
                        this.activeUnits.removeElementAt(ii);
                    }
                }
                --ii;
            }
            // The tick advances even for a row that spawned nothing this pass.
            this.pathSteps[i][1] = this.pathSteps[i][1] + 1;
        }
        int sz2 = this.pathSteps.length;
        // Rows that ran past their column's duration are removed last and from the back, along with
        // their units, so the indices used above stay valid. Row 0 is clamped but never removed.
        for (int idx = sz2 - 1; idx >= 0; --idx) {
            if (!visited[idx]) continue;
            for (int k = this.activeUnits.size() - 1; k >= 0; --k) {
                if (((AnimStep)this.activeUnits.elementAt(k)).columnId != this.pathSteps[idx][0]) continue;
                this.activeUnits.removeElementAt(k);
            }
            this.pathSteps = GameState.removeRow(this.pathSteps, idx);
        }
    }

    /**
     * Advances this actor's animation by one tick and handles what happens when it ends: a menu
     * hold, the hero's level up, death, game over, or going back to idle.
     */
    public final void playAnimation() {
        if (this.side == 0 && this.gameState.gameOver) {
            return;
        }
        if (this.active) {
            int aid = this.aniId;
            // In mode 2 the animation id goes through resolveTable; a negative result skips this
            // tick.
            if (this.drawMode == 2) {
                aid = this.gameState.resolveTable(aid);
            }
            if (aid < 0) {
                return;
            }
            int frameCount = this.gameState.animations.frames[aid].length;
            // A frame index past the animation's length prints a message and ends the tick without
            // moving anything.
            if (this.frame >= this.gameState.animations.frames[aid].length) {
                System.out.println(new StringBuffer().append("\u64ad\u653eNPC\u52a8\u753b\u8d85\u8fc7\u52a8\u753b\u5e27 \u603b\u5e27\u6570 ").append(this.gameState.animations.frames[aid].length).append(" \u5f53\u524d\u5e27").append(this.frame).toString());
                return;
            }
            short frameId = this.gameState.animations.frames[aid][this.frame];
            ++this.animTick;
            if (this.side == 0 && this.delayFrames > 0) {
                --this.delayFrames;
            }
            // The frame advances only when animTick reaches the current frame's duration. With a
            // duration of 3, the frame changes on every third call.
            if (this.animTick < this.gameState.frameDurations[frameId]) {
                return;
            }
            this.animTick = 0;
            ++this.frame;
            if (this.frame >= frameCount) {
                // For side 0 with variable 47 set and not 10, an ended animation holds its last
                // frame while menuStep is inside that menu table. Exceptions are menuStep 0,
                // variable 47 equal to 1, or a pendingSkip, which is consumed. Once menuStep
                // passes the table, the hold is cleared.
                if (this.side == 0 && this.gameState.variables[47] > 0 && this.gameState.variables[47] != 10) {
                    if (this.gameState.menuStep < this.gameState.menuTables[this.gameState.variables[47]].length) {
                        if (this.gameState.menuStep == 0 || this.gameState.variables[47] == 1 || this.gameState.pendingSkip) {
                            if (this.gameState.pendingSkip) {
                                this.gameState.pendingSkip = false;
                            }
                        } else {
                            this.frame = (byte)(frameCount - 1);
                            return;
                        }
                    } else {
                        this.lastTarget = -1;
                        if (this.gameState.variables[47] == 4) {
                            this.gameState.variables[44] = 3000;
                        }
                        this.gameState.variables[47] = 0;
                        this.gameState.menuStep = 0;
                        this.gameState.pendingSkip = false;
                    }
                }
                // While the hero awaits a level up, an ended animation takes experience 0 away from
                // experience 1, unless flag 46 is set, and raises the level instead of looping.
                if (this.side == 0 && this.gameState.hero.levelUpPending > 0) {
                    this.frame = (byte)(frameCount - 1);
                    if (this.gameState.variables[46] <= 0) {
                        Actor hero = this.gameState.hero;
                        int idx = 1;
                        hero.experience[idx] -= this.gameState.hero.experience[idx = 0];
                    }
                    this.gameState.applyLevelUp();
                    this.frame = 0;
                    return;
                }
                // Counts the completed pass before any of the ending rules below run.
                ++this.loopCount;
                if (this.pauseFrames > 0 && this.hp[1] > 0) {
                    --this.pauseFrames;
                    this.frame = (byte)(frameCount - 1);
                    return;
                }
                // At the end of action 7, an actor not on side 0 is removed and deactivated. Side
                // 0 instead sets gameOver, puts every active unit into its idle animation for its
                // direction, and ends the round.
                if (this.actionType == 7) {
                    this.frame = (byte)(frameCount - 1);
                    if (this.side != 0) {
                        this.gameState.removeUnit((UnitAgent)this);
                        this.active = false;
                        return;
                    }
                    this.gameState.gameOver = true;
                    for (int x = 0; x < this.gameState.units.length; ++x) {
                        if (this.gameState.units[x].active) {
                            this.gameState.setAnimation(this.gameState.units[x].idleAnims[GameState.directionIndex(this.gameState.units[x].dir)], this.gameState.units[x]);
                        }
                    }
                    this.gameState.endRound(true);
                    return;
                }
                // An endlessly looping animation restarts at frame 0 on every end.
                if (this.gameState.animations.loops[aid] == -1) {
                    this.loopCount = 0;
                    this.frame = 0;
                    // A looping animation whose actor has no hp left becomes the death path: hp is
                    // set to 0, death is reported, and drops are spawned.
                    if (this.hp[1] <= 0) {
                        this.hp[1] = 0;
                        this.nextAction = 7;
                        this.gameState.onActorDeath(this);
                        this.spawnDrops();
                        return;
                    }
                    if (this.side == 0) {
                        // With variable 49 set to 1, a drawMode 1 actor showing one of the hero's
                        // four alternate walk animations plays a script event with the matching
                        // alternate stand animation.
                        if (this.gameState.variables[49] == 1) {
                            System.out.println("\u5c0f\u77f3\u7834\u59291111");
                            if (this.drawMode == 1 && this.aniId == this.gameState.hero.altWalkUp) {
                                this.gameState.scriptRunner.playEvent(0, 0, -1, -1, 2, this.gameState.hero.altStandUp, false);
                                return;
                            }
                            if (this.drawMode == 1 && this.aniId == this.gameState.hero.altWalkDown) {
                                this.gameState.scriptRunner.playEvent(0, 0, -1, -1, 2, this.gameState.hero.altStandDown, false);
                                return;
                            }
                            if (this.drawMode == 1 && this.aniId == this.gameState.hero.altWalkLeft) {
                                this.gameState.scriptRunner.playEvent(0, 0, -1, -1, 2, this.gameState.hero.altStandLeft, false);
                                return;
                            }
                            if (this.drawMode == 1 && this.aniId == this.gameState.hero.altWalkRight) {
                                this.gameState.scriptRunner.playEvent(0, 0, -1, -1, 2, this.gameState.hero.altStandRight, false);
                                return;
                            }
                        } else if (this.gameState.variables[49] == 0 && this.returnAnim != -1 && this.selectedId != this.returnAnim && this.actionType != 4) {
                            AnimStep body = this.gameState.mixAnis[this.selectedId].units[this.gameState.mixAnis[this.selectedId].mainStep];
                            if (body.type == this.gameState.hero.drawMode - 1) {
                                if (body.index == this.gameState.hero.aniId) {
                                    this.gameState.setAnimation(this.returnAnim, this);
                                }
                                return;
                            }
                        }
                    } else {
                        // Other sides flag reachedGoal while the hero is in action 6, and go idle
                        // when a returnAnim differs from the selected mix.
                        if (this.gameState.hero.actionType == 6) {
                            this.reachedGoal = true;
                        }
                        if (this.returnAnim != -1 && this.selectedId != this.returnAnim) {
                            this.waiting = false;
                            this.idle = true;
                            return;
                        }
                    }
                } else {
                    // A finite animation restarts until loopCount reaches its loop count, then
                    // holds the last frame. With 2 loops it plays twice before the hp and side
                    // checks run.
                    if (this.loopCount < this.gameState.animations.loops[aid]) {
                        this.frame = 0;
                        return;
                    }
                    this.loopCount = this.gameState.animations.loops[aid];
                    this.frame = (byte)(frameCount - 1);
                    if (this.hp[1] <= 0) {
                        this.hp[1] = 0;
                        this.nextAction = 7;
                        this.gameState.onActorDeath(this);
                        this.spawnDrops();
                        return;
                    }
                    // Only side 1 gets this goal and idle handling for finite animations; other
                    // non-zero sides do not.
                    if (this.side == 1) {
                        if (this.gameState.hero.actionType == 6) {
                            this.reachedGoal = true;
                        }
                        if (this.returnAnim != -1 && this.selectedId != this.returnAnim) {
                            this.waiting = false;
                            this.idle = true;
                            return;
                        }
                    }
                }
            } else {
                // Mid-animation frames may carry a move offset, and the actor is moved by that
                // offset on the tick the frame advances.
                frameId = this.gameState.animations.frames[aid][this.frame];
                // A frame with no tile entry prints a message and skips the move.
                if (this.gameState.tiles[frameId] == null) {
                    System.out.println(new StringBuffer().append("playAni \u7a7a\u5e27 id ").append(frameId).toString());
                    return;
                }
                byte dx = this.gameState.tiles[frameId].moveX;
                byte dy = this.gameState.tiles[frameId].moveY;
                if (dx != 0 || dy != 0) {
                    this.gameState.moveUnit(dx, dy, this, false);
                }
            }
        }
    }

    /**
     * Fills drawOrder with 0 to n-1. It then runs passes that swap drawOrder entries x and x+1
     * whenever activeUnits element x has a lower drawLayer than element x+1. It must run after
     * activeUnits changes, because draw skips indices that are no longer in range.
     */
    public final void sortDrawOrder() {
        int n = this.activeUnits.size();
        this.drawOrder = null;
        if (n == 0) {
            return;
        }
        this.drawOrder = new byte[n];
        for (int x = 0; x < this.activeUnits.size(); ++x) {
            this.drawOrder[x] = (byte)x;
        }
        int last = n - 1;
        do {
            if (last < 0) {
                return;
            }
            int x = 0;
            while (x <= last - 1) {
                AnimStep left = (AnimStep)this.activeUnits.elementAt(x);
                AnimStep right = (AnimStep)this.activeUnits.elementAt(x + 1);
                if (left.drawLayer < right.drawLayer) {
                    byte t = this.drawOrder[x];
                    this.drawOrder[x] = this.drawOrder[x + 1];
                    this.drawOrder[x + 1] = t;
                }
                ++x;
            }
            --last;
        } while (true);
    }

    /**
     * Spawns up to three extra sprites with a chance that grows as the hero's hp drops, plus
     * dropCount plain ones. For example, at 25 percent hp the chance is 75 in 100.
     */
    private void spawnDrops() {
        // Hero hp as a whole percentage, for example 20 of 80 gives 25.
        int hpPercent = this.gameState.hero.hp[1] * 100 / this.gameState.hero.hp[0];
        int count = 0;
        if (this.gameState.randomRange(0, 100) < 100 - hpPercent) {
            count += 3;
        }
        this.drops = new SpriteMover[count + this.dropCount];
        int idx = 0;
        while (idx < count + this.dropCount) {
            // When the bonus was rolled, the first three slots get dropAnims[1] worth 10 percent
            // and the rest get dropAnims[0] worth 2. For example, count 3 and dropCount 2 gives
            // three of the first kind and two of the second.
            if (idx >= 3 || count == 0) {
                this.drops[idx] = new SpriteMover(this.gameState, this.gameState.dropAnims[0], (byte)0);
                this.drops[idx].gainPercent = 2;
            } else {
                this.drops[idx] = new SpriteMover(this.gameState, this.gameState.dropAnims[1], (byte)1);
                this.drops[idx].gainPercent = 10;
            }
            ++idx;
        }
        // Nine directions are drawn without repeats: each pick copies the last unused entry into
        // the picked slot. At most eight drops are placed and activated; any drops after the
        // eighth stay inactive.
        int[] pool = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8};
        idx = 0;
        while (idx < (count + this.dropCount > 8 ? 8 : count + this.dropCount)) {
            int pick = this.gameState.randomRange(0, 8 - idx);
            if (pick < 0) {
                pick = 0;
            }
            int direction = pool[pick];
            pool[pick] = pool[8 - idx];
            // Each drop is centred on baseX and placed 30 above baseY, using half of its sprite's
            // width and height.
            this.drops[idx].xPos[0] = this.baseX - (this.gameState.animations.widths[this.drops[idx].spriteId] >> 1);
            this.drops[idx].yPos[0] = this.baseY - 30 - (this.gameState.animations.heights[this.drops[idx].spriteId] >> 1);
            this.drops[idx].dir = (byte)direction;
            this.drops[idx].active = true;
            ++idx;
        }
    }

    /**
     * Paints units with a negative drawLayer, then the body at x and y by drawMode, then units
     * with a positive layer. Units at layer 0 or -100 are not painted here, and nothing is painted
     * while the actor is inactive.
     */
    public final void draw(Graphics g, int x, int y) {
        if (!this.active) {
            return;
        }
        if (this.drawOrder != null && this.activeUnits.size() > 0) {
            for (int i = 0; i < this.drawOrder.length; ++i) {
                if (this.drawOrder[i] >= this.activeUnits.size()) continue;
                AnimStep anim = (AnimStep)this.activeUnits.elementAt(this.drawOrder[i]);
                if (anim.drawLayer == -100 || anim.drawLayer >= 0) continue;
                anim.draw();
            }
        }
        if (this.drawMode == 0) {
            this.gameState.drawSprite(g, this.aniId, x, y);
        } else if (this.drawMode == 1) {
            this.gameState.drawAnimFrame(g, this.aniId, this.frame, x, y);
        } else if (this.drawMode == 2) {
            this.gameState.drawAnimFrameAlt(g, this.aniId, this.frame, x, y);
        }
        if (this.drawOrder != null && this.activeUnits.size() > 0) {
            for (int i = 0; i < this.drawOrder.length; ++i) {
                if (this.drawOrder[i] >= this.activeUnits.size()) continue;
                AnimStep anim = (AnimStep)this.activeUnits.elementAt(this.drawOrder[i]);
                if (anim.drawLayer == -100 || anim.drawLayer <= 0) continue;
                anim.draw();
            }
        }
    }

    /**
     * Sets the same defaults as the other constructor but leaves gameState null, so it must be
     * assigned before any method runs.
     */
    public Actor() {
        this.state = 0;
        this.stepCount = 0;
        this.targetId = -1;
        this.drawMode = -1;
        this.aniId = -1;
        this.frame = 0;
        this.loopCount = 0;
        this.bytes = null;
        this.idleAnims = new short[4];
        this.walkAnims = new short[4];
        this.attackAnims = new short[4];
        this.hitAnims = new short[4];
        this.deathAnims = new short[4];
        this.skillAnims = new short[4];
        this.castAnims = new short[4];
        this.itemAnims = new short[4];
        this.sightAnims = new short[4];
        this.guardAnims = new short[4];
        this.summonAnims = new short[4];
        this.jumpAnims = new short[4];
        this.fallAnims = new short[4];
        this.riseAnims = new short[4];
        this.specialAnims = new short[4];
        this.dropCount = 0;
        this.costCount = -1;
        this.tileRow = -1;
        this.tileCol = -1;
        this.group = -1;
        this.kind = -1;
        this.dir = 6;
        this.pathSteps = new int[0][2];
        this.activeUnits = new Vector();
        this.actionType = 0;
        this.hp = new int[]{82, 82};
        this.mp = new int[]{82, 82};
        this.energyGauge = new int[]{100, 100};
        this.experience = new int[2];
        this.levelUpPending = 0;
        this.lastTarget = -1;
        this.selectedId = -1;
        this.returnAnim = -1;
        this.skillId = -1;
        this.nextAction = -1;
        this.lockId = -1;
        this.waiting = false;
        this.pauseFrames = 0;
        this.active = true;
        this.range = 24;
        this.reachedGoal = false;
        this.idle = true;
        this.turnCount = 0;
        this.pushX = 0;
        this.pushY = 0;
        this.isHit = false;
        this.moveSpeed = 0;
    }

    /**
     * Sets the defaults: facing 6, range 24, hp and mp at 82 of 82, gauge at 100 of 100, empty
     * pathSteps and activeUnits. It also keeps the given game state.
     */
    public Actor(GameState game) {
        this.state = 0;
        this.stepCount = 0;
        this.targetId = -1;
        this.drawMode = -1;
        this.aniId = -1;
        this.frame = 0;
        this.loopCount = 0;
        this.bytes = null;
        this.idleAnims = new short[4];
        this.walkAnims = new short[4];
        this.attackAnims = new short[4];
        this.hitAnims = new short[4];
        this.deathAnims = new short[4];
        this.skillAnims = new short[4];
        this.castAnims = new short[4];
        this.itemAnims = new short[4];
        this.sightAnims = new short[4];
        this.guardAnims = new short[4];
        this.summonAnims = new short[4];
        this.jumpAnims = new short[4];
        this.fallAnims = new short[4];
        this.riseAnims = new short[4];
        this.specialAnims = new short[4];
        this.dropCount = 0;
        this.costCount = -1;
        this.tileRow = -1;
        this.tileCol = -1;
        this.group = -1;
        this.kind = -1;
        this.dir = 6;
        this.pathSteps = new int[0][2];
        this.activeUnits = new Vector();
        this.actionType = 0;
        this.hp = new int[]{82, 82};
        this.mp = new int[]{82, 82};
        this.energyGauge = new int[]{100, 100};
        this.experience = new int[2];
        this.levelUpPending = 0;
        this.lastTarget = -1;
        this.selectedId = -1;
        this.returnAnim = -1;
        this.skillId = -1;
        this.nextAction = -1;
        this.lockId = -1;
        this.waiting = false;
        this.pauseFrames = 0;
        this.active = true;
        this.range = 24;
        this.reachedGoal = false;
        this.idle = true;
        this.turnCount = 0;
        this.pushX = 0;
        this.pushY = 0;
        this.isHit = false;
        this.moveSpeed = 0;
        this.gameState = game;
    }
}
