/*
 * Runs the player actor's per-tick behaviour against the shared GameState. init resets every
 * per-run field and then hands the actor to GameState to place and load. update does the rest in
 * order: it turns held keys into events, runs triggers, and steps the scripted scene through
 * updateScript while a cutscene is active. It then refills or drains the mp meter by action type,
 * runs the phases of action 6, and applies hits from the current mix-animation step. updateScript
 * is a state machine keyed on gameState.sceneStep and sceneTimer that does one tick of work per
 * call. advanceSequence returns the actor to idle once the main step's frames run out.
 */
import java.util.Vector;

/**
 * Actor driven by the shared GameState; update does its per-tick work, and updateScript
 * steps the scripted scene one tick at a time.
 */
public final class PlayerController extends Actor {
	/**
	 * Leaves frameOffsets null and passes no GameState to Actor, unlike the constructor below.
	 */
	public PlayerController() {
	}

	/**
	 * Hands game to Actor, then fills frameOffsets with 11 and 12; other fields keep their
	 * declared defaults until init runs.
	 */
	public PlayerController(GameState game) {
		super(game);
		this.frameOffsets = new int[2];
		this.frameOffsets[0] = 11;
		this.frameOffsets[1] = 12;
	}

	/**
	 * Resets every per-run field before placing the actor, so a reused instance carries no state
	 * from a previous run; tileRow picks the tile row and tileCol the tile column.
	 */
	public final void init(byte tileRow, byte tileCol, int index) {
		targetId = -1;
		this.drawMode = -1;
		this.aniId = -1;
		this.frame = 0;
		this.loopCount = 0;
		this.bytes = null;
		// An empty array rather than null, so its length reads as 0.
		this.pathSteps = (new int[0][2]);
		// A new Vector on each init drops any units queued during an earlier run.
		this.activeUnits = new Vector<AnimStep>();
		this.actionType = 0;
		this.levelUpPending = 0;
		this.lastTarget = -1;
		this.selectedId = -1;
		this.returnAnim = -1;
		this.skillId = -1;
		this.nextAction = -1;
		this.lastHitAction = 0;
		this.hitY = 0;
		this.lockId = -1;
		this.animTick = 0;
		this.waiting = false;
		this.pauseFrames = 0;
		this.delayFrames = 0;
		this.active = true;
		this.reachedGoal = false;
		side = 0;
		this.tileRow = tileRow;
		this.tileCol = tileCol;
		// Centres the actor in its tile: with tileWidth 24 and tileCol 3, baseX is 3*24 + 12 = 84.
		// The cast to short wraps for results above 32767.
		baseX = (short) ((this.tileCol * gameState.tileWidth) + (gameState.tileWidth >> 1));
		// Same centring for the row: tileRow 2 with tileHeight 20 gives 2*20 + 10 = 50.
		baseY = (short) ((this.tileRow * gameState.tileHeight) + (gameState.tileHeight >> 1));
		this.dir = 8;

		this.defLoopCount = -1;
		this.phase = 0;
		this.subPhase = 0;
		this.bounceCount = 0;
		this.offsetX = 0;
		this.offsetY = 0;
		this.climbProgress = 0;
		this.actionType = 0;
		this.targetCount = 0;
		// placeActor and loadActor run after the fields are reset, so they see the fresh state;
		// experience[1] is cleared only once both are done.
		gameState.placeActor(this, index);
		gameState.loadActor(this, index);
		experience[1] = 0;
	}

	/**
	 * One tick of the player. It returns at once while gameState.paused is set; otherwise it
	 * handles game over, key holds, triggers and the scene, the action type, the hit pass and the
	 * flash timer, in that order.
	 */
	public final void update() {
		int i;
		if (gameState.paused) {
			return;
		}
		// On game over hp[1] drops to 0 and actionType 7 stops the key-hold and trigger checks
		// below for the rest of this tick.
		if (gameState.checkGameOver()) {
			super.hp[1] = 0;
			super.actionType = 7;
			gameState.scriptRunner.playEvent(0, 0, -1, -1, 2, gameState.gameOverAnimId, false);
			gameState.uiFlags[3] = false;
		}
		// Key-hold counting runs only in play state above 3 on screen 401, and only while variables
		// 49 and 47 are both zero.
		if (this.gameState.playState > 3 && this.gameState.mode == 401 && actionType != 7) {
			if (this.gameState.variables[49] == 0 && this.gameState.variables[47] == 0) {
				// A key slot held for more than 4 ticks fires its event
				for (i = 0; i < this.gameState.keysHeld.length; i++) {
					if (this.gameState.keysHeld[i]) {
						this.gameState.keyHoldTicks[i]++;
						// A counter must pass 4, so a key has to be held on five consecutive
						// ticks before its event fires; an absent tick resets it to 0. Only the
						// first qualifying key fires per tick because of the break.
						if (this.gameState.keyHoldTicks[i] > 4) {
							if (i == 0) {
								this.gameState.triggerEvent(23);
								break;
							} else if (i >= 1 && i <= 9) {
								// Keys 1 to 9 map to events 14 to 22; slots 12 to 17 and any
								// index past 18 count up but never fire from here.
								this.gameState.triggerEvent(i + 13);
								break;
							} else if (i == 18) {
								// Slot 18 fires event 18, not 18 + 13.
								this.gameState.triggerEvent(18);
								break;
							} else if (i == 10) {
								// Slots 10 and 11 fire events 24 and 25.
								this.gameState.triggerEvent(24);
								break;
							} else if (i == 11) {
								this.gameState.triggerEvent(25);
								break;
							}
						}
					} else {
						this.gameState.keyHoldTicks[i] = 0;
					}
				}
			}
		} else if (!this.gameState.cutsceneActive) {
			// When the key-hold branch is skipped and no cutscene runs, this branch also covers
			// action 7 on screen 401; -100 is the value the later checks treat as no trigger
			// pending.
			this.gameState.pendingTrigger = -100;
		}
		// Cleared on every unpaused tick, whatever the play state.
		this.gameState.selectedObject = null;
		if (this.gameState.playState > 3 && this.gameState.mode == 401) {
			if (this.gameState.variables[49] == 0) {
				// Variable 49 also blocks key holds, firing the pending trigger and the hit pass,
				// so a non-zero value freezes all of them together.
				super.advanceUnits();
			}
			// Triggers are checked only when canTrigger allows it, the action is neither 15 nor 7,
			// and triggerLocked is clear. Otherwise the lock is released once no dialog is open
			// and dialogId is -1, so a later tick can check again.
			if ((this.gameState.canTrigger() && this.actionType != 15 && this.actionType != 7 && !this.gameState.triggerLocked)) {
				if (!this.gameState.cutsceneActive) {
					this.gameState.checkTriggers();
				}
				// Tested again rather than with else, so if checkTriggers sets cutsceneActive the
				// scene's first tick runs in this same update.
				if (this.gameState.cutsceneActive) {
					// Resetting before updateScript means only a trigger the scene sets on this
					// tick is fired below; scene step 9 sets 5 or -5 this way.
					this.gameState.pendingTrigger = -100;
					updateScript();
				}
				if (this.gameState.pendingTrigger != -100) {
					if (this.gameState.variables[49] == 0) {
						this.gameState.triggerEvent(this.gameState.pendingTrigger);
					}
				}
			} else if (!this.gameState.dialogOpen && this.gameState.dialogId == -1) {
				this.gameState.triggerLocked = false;
			}
			// Action types other than 0, 1, 4 and 6 change nothing here.
			switch (this.actionType) {
			// Type 0 also zeroes bounces and offsets, so a later action 6 starts its bounce from
			// nothing.
			case 0:
				this.phase = 0;
				this.subPhase = 0;
				this.bounceCount = 0;
				this.offsetX = 0;
				this.offsetY = 0;
				// mp[1] serves as a meter refilling by 1 per tick up to mp[0] in types 0 and
				// 1; type 4 drains it by 2 per tick instead.
				if (super.mp[1] < super.mp[0]) {
					super.mp[1]++;
					super.mp[1] = Math.min(super.mp[1], super.mp[0]);
				}
				break;
			case 1:
				if (super.mp[1] < super.mp[0]) {
					super.mp[1]++;
					super.mp[1] = Math.min(super.mp[1], super.mp[0]);
				}
				break;
			case 4:
				// Each climb tick moves 2 from mp[1] into climbProgress. From mp[1] 12 and
				// progress 0, six ticks give mp 0 and progress 12, so the mp check ends the climb.
				// With 30 or more mp, it ends after 15 ticks on progress 30.
				if (super.mp[1] >= 0 && this.climbProgress <= this.maxClimb) {
					super.mp[1] -= 2;
					this.climbProgress += 2;
					// From mp[1] 1 the subtraction gives -1, which is clamped to 0 so the end
					// check below still sees 0.
					super.mp[1] = Math.max(0, super.mp[1]);
					if (super.mp[1] == 0 || this.climbProgress >= this.maxClimb) {
						// Ending a climb releases the key hold it answered: slots 5 and 18
						// first, otherwise slot 1, so the event does not fire again next tick.
						if (this.gameState.keyHoldTicks[5] > 4 || this.gameState.keyHoldTicks[18] > 4) {
							this.gameState.triggerEvent(-5);
							this.gameState.keysHeld[5] = false;
							this.gameState.keysHeld[18] = false;
							this.gameState.keyHoldTicks[5] = 0;
							this.gameState.keyHoldTicks[18] = 0;
						} else if (this.gameState.keyHoldTicks[1] > 4) {
							this.gameState.triggerEvent(-1);
							this.gameState.keysHeld[1] = false;
							this.gameState.keyHoldTicks[1] = 0;
						}
					}
				}
				break;
			case 6:
				// animId is swapped for resolveTable's result only in draw mode 2, so in that mode
				// the frame-count check reads the resolved animation.
				int animId = this.aniId;
				// An action 6 starts its special move at phase 1 (case 0 puts it back to 0).
				if (this.phase == 0) {
					this.phase = 1;
				}
				if (this.phase == 1) {
					this.gameState.tickSpecial();
					if (this.drawMode == 2) {
						animId = this.gameState.resolveTable(this.aniId);
					}
					// Phase 1 ends on the last frame: with 8 frames, frame 7 moves to phase 2 with
					// pauseFrames 20 and offsetX set to screenWidth.
					if (this.frame >= this.gameState.animations.frames[animId].length - 1) {
						this.phase = 2;
						this.pauseFrames = 20;
						this.bounceCount = 0;
						this.offsetX = this.gameState.screenWidth;
						this.offsetY = 0;
					}
				} else if (this.phase == 2) {
					// Each phase-2 tick moves both offsets back by 2*pauseFrames = 40, and they
					// are then clamped at screen centre minus the layout's jumpOffsets entry. With
					// screenWidth 240 and layout 0 the X floor is 120 - 64 = 56.
					this.offsetX -= this.pauseFrames << 1;
					this.offsetY -= this.pauseFrames << 1;
					// Every tick spent at the X floor counts one bounce and sets a 4-tick shake.
					// Bounces 1 to 4 add a bounceOffsets entry after the clamp; later bounces add
					// nothing.
					if (this.offsetX <= (this.gameState.screenWidth >> 1) - this.jumpOffsets[this.gameState.layoutIndex][0]) {
						this.bounceCount++;
						this.gameState.shakeFrames = 4;
					}
					this.offsetX = Math.max(this.offsetX, (this.gameState.screenWidth >> 1) - this.jumpOffsets[this.gameState.layoutIndex][0]);
					this.offsetY = Math.max(this.offsetY, (this.gameState.screenHeight >> 1) - this.jumpOffsets[this.gameState.layoutIndex][1]);
					if (this.bounceCount > 0 && this.bounceCount - 1 < this.bounceOffsets.length) {
						this.offsetX += this.bounceOffsets[this.bounceCount - 1][0];
						this.offsetY += this.bounceOffsets[this.bounceCount - 1][1];
					}
					// After ten bounce ticks the actor switches to returnAnim and enters phase 3.
					if (this.bounceCount >= 10) {
						this.bounceCount = 0;
						this.pauseFrames = 0;
						this.gameState.setAnimation(this.returnAnim, this);
						this.phase = 3;
						this.subPhase = 0;
					}
				} else if (this.phase == 3) {
					// With no targets, phase 3 goes straight to subPhase 4. Otherwise
					// strikeSpecialTargets runs on the tick delayFrames equals targetCount.
					// Neither value changes in this method.
					if (this.targetCount == 0 && this.subPhase == 0) {
						this.subPhase = 4;
					} else if (super.delayFrames == this.targetCount) {
						this.gameState.attackResult = (this.gameState.strikeSpecialTargets(this.gameState.attackInfo));
						this.subPhase = 1;
					}
				}
				break;
			}

			// The hit pass needs the main step of mix animation selectedId to match the actor:
			// step.type must equal drawMode - 1 and step.index must equal aniId. On a mismatch
			// update returns here, so the flash timer below does not advance on that tick.
			if (this.gameState.variables[49] == 0) {
				AnimStep step;
				if ((step = this.gameState.mixAnis[super.selectedId].units[this.gameState.mixAnis[super.selectedId].mainStep]).type == super.drawMode - 1
						&& step.index == this.aniId) {
					advanceSequence();
				} else {
					return;
				}

				// After advanceSequence a non-negative frame can only be out of range when the
				// step has no items; it then stays 0 and no main-step hits are applied.
				if (super.frame < this.gameState.mixAnis[super.selectedId].units[this.gameState.mixAnis[super.selectedId].mainStep].items.length) {
					ImageData image = this.gameState.mixAnis[super.selectedId].units[this.gameState.mixAnis[super.selectedId].mainStep].items[super.frame];
					// Main-step hits pass 0 as the third argument with no offset, while each
					// active unit's current frame passes 1 at that unit's posX and posY.
					this.gameState.applyHits(this, image, 0, 0, 0);
				} else {
					super.frame = 0;
				}
				for (i = 0; i < super.activeUnits.size(); i++) {
					ImageData stepImage = (step = (AnimStep) super.activeUnits.elementAt(i)).items[step.frame];
					this.gameState.applyHits(this, stepImage, 1, step.posX, step.posY);
				}
				sortDrawOrder();
			}
		}
		// The flash counts up while flashType is positive and clears type, timer and value on the
		// 21st tick. It is skipped on paused ticks and on a step mismatch.
		if (this.gameState.flashType > 0) {
			gameState.flashTimer++;
			if (gameState.flashTimer > 20) {
				gameState.flashType = 0;
				gameState.flashTimer = 0;
				gameState.flashValue = 0;
			}
		}
	}

	/**
	 * Advances the scripted scene by one tick.
	 */
	public final void updateScript() {
		// Most stages end by zeroing sceneTimer and incrementing sceneStep, so they run in numeric
		// order; 107 and 108 instead jump to 8 and 9. Steps with no case, such as 20, 102 or 106,
		// do nothing.
		switch (this.gameState.sceneStep) {
		case 0:
			this.gameState.bgScrollSpeed = -10;
			this.gameState.scroll(2, 0);
			// Steps 0 to 2 scroll the background and wrap scrollPos to 0 once it reaches 1032.
			if (this.gameState.scrollPos >= 1032) {
				this.gameState.scrollPos = 0;
			}
			this.gameState.sceneTimer++;
			if (this.gameState.sceneTimer > 2) {
				// From the third tick barTop falls by the growing timer (3, then 4, and so on)
				// until it is clamped at 40, which sets variable 40 and starts step 1.
				this.gameState.barTop -= this.gameState.sceneTimer;
				if (this.gameState.barTop <= 40) {
					this.gameState.barTop = 40;
					this.gameState.variables[40] = 1;
					this.gameState.sceneStep++;
					this.gameState.sceneTimer = 0;
				}
			}
			return;
		case 1:
			this.gameState.bgScrollSpeed = -10;
			this.gameState.scroll(2, 0);
			if (this.gameState.scrollPos >= 1032) {
				this.gameState.scrollPos = 0;
			}
			// Step 1 keeps scrolling until mode becomes 401.
			if (this.gameState.mode == 401) {
				this.gameState.sceneTimer = 0;
				this.gameState.sceneStep++;
			}
			return;
		case 2:
			if (this.gameState.sceneStep == 2) {
				this.gameState.bgScrollSpeed = -10;
				this.gameState.scroll(2, 0);
				if (this.gameState.scrollPos >= 1032) {
					this.gameState.scrollPos = 0;
				}
			}
			this.gameState.sceneTimer++;
			if (this.gameState.sceneTimer > 8) {
				this.gameState.sceneTimer = 0;
				this.gameState.sceneStep++;
				// On the ninth tick, step 2 puts both bars at the vertical centre. It places
				// portraitA at minus its own width and rightX at screenWidth, ready for steps 3 to
				// 5.
				this.gameState.barTop = (this.gameState.screenHeight >> 1) - 3;
				this.gameState.letterboxBottom = this.gameState.screenHeight >> 1;
				this.gameState.leftX = -this.gameState.animations.widths[this.gameState.portraitA];
				this.gameState.introAnimY = (this.gameState.screenHeight - this.gameState.animations.heights[this.gameState.portraitA]) >> 1;
				this.gameState.rightX = this.gameState.screenWidth;
				this.gameState.rightY = (this.gameState.screenHeight - this.gameState.rightImage.getHeight()) >> 1;
				this.gameState.uiFlags[14] = false;
			}
			return;
		case 3:
		case 10:
			this.gameState.sceneTimer++;
			if (this.gameState.sceneTimer < 0) {
				return;
			}
			// The bars open by the growing timer: over ticks 1 to 11, barTop moves up 1+2+...+11 =
			// 66 and letterboxBottom moves down 66.
			this.gameState.barTop -= this.gameState.sceneTimer;
			this.gameState.letterboxBottom += this.gameState.sceneTimer;
			if (this.gameState.sceneTimer >= 11) {
				this.gameState.sceneStep++;
				this.gameState.sceneTimer = 0;
			}
			return;
		case 4:
		case 11:
			// From slideSpeed 0 the slide speeds up by 15, 30, 45 pixels per tick. leftX is
			// clamped at its stop: 0 in step 4, and screen centre minus portraitB's width in step
			// 11. The shake only starts once leftX sits exactly on the stop.
			this.gameState.slideSpeed -= 15;
			this.gameState.leftX += Math.abs(this.gameState.slideSpeed);
			int leftStopX = 0;
			if (this.gameState.sceneStep == 11) {
				leftStopX = ((this.gameState.screenWidth >> 1) - this.gameState.animations.widths[this.gameState.portraitB]);
			}
			this.gameState.leftX = Math.min(leftStopX, this.gameState.leftX);
			if (this.gameState.leftX != leftStopX) {
				return;
			}

			if (this.gameState.sceneTimer < this.gameState.shakeOffsets.length) {
				this.gameState.leftX -= this.gameState.shakeOffsets[this.gameState.sceneTimer][0];
				this.gameState.introAnimY -= this.gameState.shakeOffsets[this.gameState.sceneTimer][1];
				this.gameState.sceneTimer++;
				return;
			}

			this.gameState.slideSpeed = 0;
			this.gameState.sceneTimer = 0;
			this.gameState.sceneStep++;
			return;
		case 5:
		case 13:
			this.gameState.slideSpeed -= 15;
			// The right slide accelerates the same way and is clamped from below at rightStopX. In
			// step 5 that is screenWidth - rightImage width + 20, e.g. 240 - 100 + 20 = 160; in
			// step 13 it is screen centre.
			this.gameState.rightX += this.gameState.slideSpeed;
			int rightStopX = this.gameState.screenWidth - this.gameState.rightImage.getWidth() + 20;
			if (this.gameState.sceneStep == 13) {
				rightStopX = this.gameState.screenWidth >> 1;
			}
			this.gameState.rightX = Math.max(rightStopX, this.gameState.rightX);
			if (this.gameState.rightX != rightStopX) {
				return;
			}

			if (this.gameState.sceneTimer < this.gameState.shakeOffsets.length) {
				this.gameState.rightX -= this.gameState.shakeOffsets[this.gameState.sceneTimer][0];
				this.gameState.rightY -= this.gameState.shakeOffsets[this.gameState.sceneTimer][1];
				this.gameState.sceneTimer++;
			} else {
				// After the shake, step 5 waits until sceneTimer reaches 5, which is already true
				// when shakeOffsets has 5 or more entries; step 13 ends at once.
				if ((this.gameState.sceneStep != 5 || this.gameState.sceneTimer < 5) && this.gameState.sceneStep != 13) {
					this.gameState.sceneTimer++;
					return;
				}
				this.gameState.slideSpeed = 0;
				this.gameState.sceneTimer = 0;
				this.gameState.sceneStep++;
			}
			return;
		case 6:
			// Steps 6, 7/15, 8/18, 12/14 and 16 are plain waits, ending on their 4th, 7th, 9th,
			// 6th and 9th tick.
			this.gameState.sceneTimer++;
			if (this.gameState.sceneTimer <= 3) {
				return;
			}
			this.gameState.sceneTimer = 0;
			this.gameState.sceneStep++;
			return;
		case 7:
		case 15:
			this.gameState.sceneTimer++;
			if (this.gameState.sceneTimer < 7) {
				return;
			}
			this.gameState.sceneTimer = 0;
			this.gameState.sceneStep++;
			return;
		case 8:
		case 18:
			this.gameState.sceneTimer++;
			if (this.gameState.sceneTimer <= 8) {
				return;
			}
			this.gameState.sceneTimer = 0;
			this.gameState.sceneStep++;
			// Zeroing frameCounter here lets step 19 wait on it reaching 19.
			this.gameState.scrollPos = 0;
			this.gameState.frameCounter = 0;
			return;
		case 9:
			// Step 9 is a 65-tick timeline. The guide walks on ticks 0 to 17, 46 to 49 and 60, and
			// stops on 18 and 50 with pendingTrigger -5. pendingTrigger is 5 on ticks 19 to 25, 31
			// to 45 and 52 to 59, and update fires it as an event.
			if (this.gameState.sceneTimer < 18) {
				this.gameState.guide.dir = 6;
				// Each walk tick moves the guide walkSpeed - 2 pixels; the short cast wraps past
				// 32767.
				this.gameState.guide.baseX = (short) (this.gameState.guide.baseX + (this.gameState.walkSpeed - 2));
				this.gameState.setAnimation(this.gameState.guide.walkAnims[GameState.directionIndex(6)], this.gameState.guide);
			} else if (this.gameState.sceneTimer == 18) {
				this.gameState.setAnimation(this.gameState.guide.idleAnims[GameState.directionIndex(6)], this.gameState.guide);
				this.gameState.pendingTrigger = -5;
			} else if (this.gameState.sceneTimer > 18 && this.gameState.sceneTimer <= 20) {
				this.gameState.pendingTrigger = 5;
			} else if (this.gameState.sceneTimer > 20 && this.gameState.sceneTimer <= 25) {
				this.gameState.pendingTrigger = 5;
			} else if (this.gameState.sceneTimer > 30 && this.gameState.sceneTimer <= 35) {
				this.gameState.pendingTrigger = 5;
			} else if (this.gameState.sceneTimer > 35 && this.gameState.sceneTimer <= 40) {
				this.gameState.pendingTrigger = 5;
			} else if (this.gameState.sceneTimer > 40 && this.gameState.sceneTimer <= 45) {
				this.gameState.pendingTrigger = 5;
			} else if (this.gameState.sceneTimer > 45 && this.gameState.sceneTimer < 50) {
				this.gameState.guide.dir = 6;
				this.gameState.guide.baseX = (short) (this.gameState.guide.baseX + (this.gameState.walkSpeed - 2));
				this.gameState.setAnimation(this.gameState.guide.walkAnims[GameState.directionIndex(6)], this.gameState.guide);
			} else if (this.gameState.sceneTimer == 50) {
				this.gameState.setAnimation(this.gameState.guide.idleAnims[GameState.directionIndex(6)], this.gameState.guide);
				this.gameState.pendingTrigger = -5;
				this.gameState.shakeType = 0;
				this.gameState.shakeFrames = 4;
			} else if (this.gameState.sceneTimer > 51 && this.gameState.sceneTimer < 60) {
				this.gameState.pendingTrigger = 5;
			} else if (this.gameState.sceneTimer == 60) {
				this.gameState.guide.dir = 6;
				this.gameState.guide.baseX = (short) (this.gameState.guide.baseX + (this.gameState.walkSpeed - 2));
				this.gameState.setAnimation(this.gameState.guide.walkAnims[GameState.directionIndex(6)], this.gameState.guide);
			}
			// A 4-tick type-0 shake starts on tick 27 as well as tick 50.
			if (this.gameState.sceneTimer == 27) {
				this.gameState.shakeType = 0;
				this.gameState.shakeFrames = 4;
			}
			// npcs[0] walks 4 pixels left on each of ticks 0 to 6, 28 pixels in all.
			if (this.gameState.sceneTimer < 4) {
				this.gameState.npcs[0].baseX -= 4;
				this.gameState.setAnimation(this.gameState.npcs[0].walkAnims[GameState.directionIndex(4)], this.gameState.npcs[0]);
			} else if (this.gameState.sceneTimer >= 4 && this.gameState.sceneTimer < 7) {
				this.gameState.npcs[0].baseX -= 4;
				this.gameState.setAnimation(this.gameState.npcs[0].walkAnims[GameState.directionIndex(4)], this.gameState.npcs[0]);
			}
			this.gameState.sceneTimer++;
			if (this.gameState.sceneTimer < 65) {
				return;
			}
			this.gameState.sceneStep++;
			this.gameState.sceneTimer = 0;
			// Leaving step 9 centres the guide and deactivates npcs[0]. It also resets bars and
			// portraits as step 2 does, now with portraitB on the left and portraitC's height for
			// rightY, for steps 10 to 13.
			this.gameState.bgX = 0;
			this.gameState.bossImageY = -this.gameState.screenHeight;
			this.gameState.guide.baseX = (short) (this.gameState.screenWidth >> 1);
			this.gameState.npcs[0].active = false;
			this.gameState.barTop = (this.gameState.screenHeight >> 1) - 3;
			this.gameState.letterboxBottom = this.gameState.screenHeight >> 1;
			this.gameState.leftX = -this.gameState.animations.widths[this.gameState.portraitB];
			this.gameState.introAnimY = (this.gameState.screenHeight - this.gameState.animations.heights[this.gameState.portraitB]) >> 1;
			this.gameState.rightX = this.gameState.screenWidth;
			this.gameState.rightY = (this.gameState.screenHeight - this.gameState.animations.heights[this.gameState.portraitC]) >> 1;
			return;
		case 12:
		case 14:
			this.gameState.sceneTimer++;
			if (this.gameState.sceneTimer <= 5) {
				return;
			}
			this.gameState.sceneTimer = 0;
			this.gameState.sceneStep++;
			// Only the move from 14 to 15 resets frameCounter.
			if (this.gameState.sceneStep != 15) {
				return;
			}
			this.gameState.frameCounter = 0;
			return;
		case 16:
			this.gameState.sceneTimer++;
			if (this.gameState.sceneTimer <= 8) {
				return;
			}
			this.gameState.sceneStep++;
			this.gameState.sceneTimer = 0;
			this.gameState.dropSpeed = 0;
			// Steps 16 and 101 end the same way: dropSpeed 0, nextAction 6 and animation 417 on
			// this actor.
			super.nextAction = 6;
			this.gameState.setAnimation(417, this);
			return;
		case 17:
			this.gameState.sceneTimer++;
			// Step 17 switches to animation 345 on tick 15 and ends on tick 37.
			if (this.gameState.sceneTimer == 15) {
				this.gameState.setAnimation(345, this);
			} else if (this.gameState.sceneTimer >= 37) {
				this.gameState.sceneStep++;
				this.gameState.sceneTimer = 0;
			}
			return;
		case 19:
			// Step 19 does not count sceneTimer. finishScene runs once, because the next step, 20,
			// has no case.
			if (this.gameState.frameCounter < 19) {
				return;
			}
			this.gameState.sceneStep++;
			this.gameState.sceneTimer = 0;
			this.gameState.finishScene();
			return;
		case 101:
			this.gameState.sceneTimer++;
			// Step 101 counts ticks until slideOffsets[0] drops below -screenWidth.
			if (this.gameState.slideOffsets[0] < -this.gameState.screenWidth) {
				this.gameState.sceneStep++;
				this.gameState.sceneTimer = 0;
				this.gameState.dropSpeed = 0;
				super.nextAction = 6;
				this.gameState.setAnimation(417, this);
				return;
			}
			return;
		case 103:
			// Step 103 slides rightX right at a speed rising by 15 per tick, clamped at screen
			// centre minus panelImage's width. Once there, each tick adds one shakeOffsets entry
			// and a 4-tick type-2 shake. After the table the logo is placed at screenWidth, 20
			// pixels below vertical centring.
			this.gameState.slideSpeed += 15;
			this.gameState.rightX += this.gameState.slideSpeed;
			this.gameState.rightX = Math.min(((this.gameState.screenWidth >> 1) - this.gameState.panelImage.getWidth()), this.gameState.rightX);
			if (this.gameState.rightX != ((this.gameState.screenWidth >> 1) - this.gameState.panelImage.getWidth())) {
				return;
			}
			if (this.gameState.sceneTimer < this.gameState.shakeOffsets.length) {
				this.gameState.rightX += this.gameState.shakeOffsets[this.gameState.sceneTimer][0];
				this.gameState.rightY += this.gameState.shakeOffsets[this.gameState.sceneTimer][1];
			} else if (this.gameState.sceneTimer >= 1) {
				this.gameState.sceneStep++;
				this.gameState.sceneTimer = 0;
				this.gameState.slideSpeed = 0;
				this.gameState.logoX = this.gameState.screenWidth;
				this.gameState.logoY = ((this.gameState.screenHeight - this.gameState.logoImage.getHeight()) >> 1) + 20;
			}
			this.gameState.sceneTimer++;
			this.gameState.shakeType = 2;
			this.gameState.shakeFrames = 4;
			return;
		case 104:
			this.gameState.slideSpeed -= 15;
			this.gameState.logoX += this.gameState.slideSpeed;
			// Step 104 slides the logo left to screen centre and shakes it. From tick 25, if the
			// shake table is shorter, rightY moves up and logoY moves down by a speed growing 15
			// per tick; on tick 30 the step ends with animation 425.
			this.gameState.logoX = Math.max(this.gameState.screenWidth >> 1, this.gameState.logoX);
			if (this.gameState.logoX != (this.gameState.screenWidth >> 1)) {
				return;
			}
			if (this.gameState.sceneTimer < this.gameState.shakeOffsets.length) {
				this.gameState.logoX -= this.gameState.shakeOffsets[this.gameState.sceneTimer][0];
				this.gameState.logoY -= this.gameState.shakeOffsets[this.gameState.sceneTimer][1];
			} else if (this.gameState.sceneTimer >= 25) {
				this.gameState.dropSpeed -= 15;
				this.gameState.rightY += this.gameState.dropSpeed;
				this.gameState.logoY -= this.gameState.dropSpeed;
				if (this.gameState.sceneTimer >= 30) {
					this.gameState.sceneStep++;
					// Starting step 105 at 20 shortens it: the timer reaches 22 after two ticks
					// and 47 after 27.
					this.gameState.sceneTimer = 20;
					this.gameState.setAnimation(425, this);
				}
			}
			this.gameState.sceneTimer++;
			return;
		case 105:
			this.gameState.sceneTimer++;
			if (this.gameState.sceneTimer == 22) {
				this.gameState.setAnimation(345, this);
				return;
			} else if (this.gameState.sceneTimer >= 47) {
				this.gameState.sceneStep++;
				this.gameState.sceneTimer = 0;
				this.gameState.rightX = this.gameState.screenWidth;
				this.gameState.rightY = 10;
				this.gameState.bgX = 0;
				this.gameState.bossImageY = 0;
			}
			return;
		case 107:
			// Steps 107 and 108 apply moveOffsets one entry per tick, first to the right element
			// and then to the extra one. Because sceneTimer++ follows the reset, step 8 or 9
			// starts with timer 1.
			if (this.gameState.sceneTimer < this.gameState.moveOffsets.length) {
				this.gameState.rightX += this.gameState.moveOffsets[this.gameState.sceneTimer][0];
				this.gameState.rightY += this.gameState.moveOffsets[this.gameState.sceneTimer][1];
			} else {
				this.gameState.sceneTimer = 0;
				this.gameState.sceneStep = 8;
				this.gameState.extraX = this.gameState.screenWidth;
				this.gameState.extraY = 209;
			}
			this.gameState.sceneTimer++;
			return;
		case 108:
			if (this.gameState.sceneTimer < this.gameState.moveOffsets.length) {
				this.gameState.extraX += this.gameState.moveOffsets[this.gameState.sceneTimer][0];
				this.gameState.extraY += this.gameState.moveOffsets[this.gameState.sceneTimer][1];
			} else {
				this.gameState.sceneTimer = 0;
				this.gameState.sceneStep = 9;
			}
			this.gameState.sceneTimer++;
			return;
		case 109:
			// Step 109 calls finishScene on each tick confirmPressed is set, without changing
			// sceneStep.
			if (this.gameState.confirmPressed) {
				this.gameState.finishScene();
			}
			return;
		}
	}

	/**
	 * Resets to the idle state once the current step's frames are exhausted.
	 */
	public final void advanceSequence() {
		// Triggers once frame is past the main step's last item, e.g. frame 5 with 5 items indexed
		// 0 to 4. Variable 47 survives when gameType is 1.
		if (frame > gameState.mixAnis[selectedId].units[gameState.mixAnis[selectedId].mainStep].items.length - 1) {
			frame = 0;
			if (gameState.gameType != 1) {
				gameState.variables[47] = 0;
			}
			actionType = 0;
			int animIndex;
			// Stand animations exist only for direction indices 0 to 3, so other directions keep their
			// current animation.
			if ((animIndex = GameState.directionIndex(dir)) >= 0 && animIndex < 4) {
				gameState.setAnimation(idleAnims[animIndex], this);
			}
			gameState.cutsceneActive = false;
			gameState.triggerLocked = false;
			levelUpPending = 0;
			gameState.playState = 4;
		}
	}

	/**
	 * Draws into gameState.graphics at the base position shifted by dx and dy.
	 */
	public final void draw(int dx, int dy) {
		super.draw(gameState.graphics, baseX + dx, baseY + dy);
	}

	short defLoopCount = -1;
	int spawnDelay;
	byte state2 = -1;
	short hitTimer = -1;
	short altWalkUp = -1;
	short altWalkRight = -1;
	short altWalkLeft = -1;
	short altStandUp = -1;
	int waitTimer2 = 0;
	int phase = 0;
	int subPhase = 0;
	private int bounceCount = 0;
	int offsetX = 0;
	int offsetY = 0;
	/**
	 * Indexed by gameState.layoutIndex, so that index must be 0 or 1; each pair is subtracted from
	 * screen centre to give the phase-2 floors.
	 */
	private int[][] jumpOffsets = {{64, 96}, {92, 51}};
	/**
	 * Four entries, so only bounces 1 to 4 get jitter.
	 */
	private int[][] bounceOffsets = {{3, -2}, {-2, 3}, {1, -1}, {-1, 1}};
	int groundY = 436;
	short[][] hitBoxes;
	byte[][] collisionMap;
	int[] fallSteps = {1, 1, 1};
	int maxSpeed = 100;
	short altStandDown = -1;
	short altStandLeft = -1;
	short altStandRight = -1;
	short[][] keyFrames = new short[5][2];
	int climbProgress;
	private int maxClimb = 30;
	/**
	 * Compared with delayFrames in phase 3; 0 sends phase 3 straight to subPhase 4.
	 */
	int targetCount;
	/**
	 * Set to {11, 12} only by the GameState constructor; the no-arg constructor leaves it null.
	 */
	int[] frameOffsets;
	short altWalkDown = -1;
	short defTypeId, defRecordId, defPicId, faceTarget;
	byte defPicKind, defKind, defFrameIndex;
	int upgradeTimes = 1, attackBonus;
	byte layer;
	int skillCost, energy, zone;
	int[] energyCost = new int[2];
}
