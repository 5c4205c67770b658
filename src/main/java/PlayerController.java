import java.util.Vector;

/**
 * Actor driven by the shared GameState; spawnEnemies is its per-tick update, and updateScript
 * steps the scripted scene one tick at a time.
 */
public final class PlayerController extends Actor {
	private GameState game2;
	
	public PlayerController() {
	}

	public PlayerController(GameState game2) {
		super(game2);
		this.game2 = game2;
		// Two frame offsets, 11 and 12, set only by this constructor; the no-argument constructor
		// leaves frameOffsets null.
		this.frameOffsets = new int[2];
		this.frameOffsets[0] = 11;
		this.frameOffsets[1] = 12;
	}

	/**
	 * Resets every per-run field before placing the actor, so a reused instance carries no state
	 * from a previous run; facing picks the tile row and faction the tile column.
	 */
	public final void init(byte facing, byte faction, int index) {
		Actor actor = this;

		targetId = -1;
		actor.drawMode = -1;
		actor.aniId = -1;
		actor.frame = 0;
		actor.loopCount = 0;
		actor.bytes = null;
		actor.pathSteps = (new int[0][2]);
		actor.activeUnits = new Vector<AnimStep>();
		actor.actionType = 0;
		actor.waitTimer = 0;
		actor.lastTarget = -1;
		actor.selectedId = -1;
		actor.attackId = -1;
		actor.skillId = -1;
		actor.deathState = -1;
		actor.hitX = 0;
		actor.hitY = 0;
		actor.lockId = -1;
		actor.animTick = 0;
		actor.waiting = false;
		actor.pauseFrames = 0;
		actor.delayFrames = 0;
		actor.active = true;
		actor.reachedGoal = false;
		side = 0;
		this.facing = facing;
		this.faction = faction;
		// Centres the actor in its tile: with tileWidth 24 and faction 3, baseX is 3*24 + 12 = 84.
		// The cast to short wraps for results above 32767.
		baseX = (short) ((this.faction * game2.tileWidth) + (game2.tileWidth >> 1));
		baseY = (short) ((this.facing * game2.tileHeight) + (game2.tileHeight >> 1));
		this.typeId = 8;

		this.animFrame = -1;
		this.phase = 0;
		this.subPhase = 0;
		this.bounceCount = 0;
		this.offsetX = 0;
		this.offsetY = 0;
		this.climbProgress = 0;
		this.actionType = 0;
		this.targetCount = 0;
		// placeActor and loadActor run after the fields are reset, so they see the fresh state;
		// counters[1] is cleared only once both are done.
		game2.placeActor(this, index);
		game2.loadActor(this, index);
		counters[1] = 0;
	}

	public final void spawnEnemies() {
		int i;
		if (game2.paused) {
			return;
		}
		// On game over hp[1] drops to 0 and actionType 7 stops the enemy-event and trigger checks
		// below for the rest of this tick.
		if (game2.checkGameOver()) {
			super.hp[1] = 0;
			super.actionType = 7;
			game2.animator.playEvent(0, 0, -1, -1, 2, game2.popupContent, false);
			game2.uiFlags[3] = false;
		}
		// Key-hold counting runs only in play state above 3 on screen 401, and only while scriptVars
		// 49 and 47 are both zero.
		if (this.game2.playState > 3 && this.game2.mode == 401 && actionType != 7) {
			if (this.game2.variables[49] == 0 && this.game2.variables[47] == 0) {
				// A key slot held for more than 4 ticks fires its event
				for (i = 0; i < this.game2.keysHeld.length; i++) {
					if (this.game2.keysHeld[i]) {
						this.game2.enemyCounters[i]++;
						// A counter must pass 4, so a key has to be held on five consecutive
						// ticks before its event fires; an absent tick resets it to 0. Only the
						// first qualifying key fires per tick because of the break.
						if (this.game2.enemyCounters[i] > 4) {
							if (i == 0) {
								this.game2.triggerEvent(23);
								break;
							} else if (i >= 1 && i <= 9) {
								// Keys 1 to 9 map to events 14 to 22; slots 12 to 17 and any
								// index past 18 count up but never fire from here.
								this.game2.triggerEvent(i + 13);
								break;
							} else if (i == 18) {
								this.game2.triggerEvent(18);
								break;
							} else if (i == 10) {
								this.game2.triggerEvent(24);
								break;
							} else if (i == 11) {
								this.game2.triggerEvent(25);
								break;
							}
						}
					} else {
						this.game2.enemyCounters[i] = 0;
					}
				}
			}
		} else if (!this.game2.cutsceneActive) {
			// Outside active play, and with no cutscene running, any queued trigger is cancelled;
			// -100 means no trigger pending.
			this.game2.pendingTrigger = -100;
		}
		this.game2.selectedObject = null;
		if (this.game2.playState > 3 && this.game2.mode == 401) {
			if (this.game2.variables[49] == 0) {
				super.advanceUnits();
			}
			if ((this.game2.canTrigger() && this.actionType != 15 && this.actionType != 7 && !this.game2.triggerLocked)) {
				if (!this.game2.cutsceneActive) {
					this.game2.checkTriggers();
				}
				// Checked again on purpose: checkTriggers can start a cutscene, and that same tick
				// the script advances and the pending trigger is dropped.
				if (this.game2.cutsceneActive) {
					this.game2.pendingTrigger = -100;
					updateScript();
				}
				if (this.game2.pendingTrigger != -100) {
					if (this.game2.variables[49] == 0) {
						this.game2.triggerEvent(this.game2.pendingTrigger);
					}
				}
			} else if (!this.game2.dialogOpen && this.game2.dialogId == -1) {
				this.game2.triggerLocked = false;
			}
			// actionTypes 2, 3 and 5 and any others fall through with no per-type work.
			switch (this.actionType) {
			case 0:
				this.phase = 0;
				this.subPhase = 0;
				this.bounceCount = 0;
				this.offsetX = 0;
				this.offsetY = 0;
				// maxHp[1] serves as a meter refilling by 1 per tick up to maxHp[0] in types 0 and
				// 1; type 4 drains it by 2 per tick instead.
				if (super.maxHp[1] < super.maxHp[0]) {
					super.maxHp[1]++;
					super.maxHp[1] = Math.min(super.maxHp[1], super.maxHp[0]);
				}
				break;
			case 1:
				if (super.maxHp[1] < super.maxHp[0]) {
					super.maxHp[1]++;
					super.maxHp[1] = Math.min(super.maxHp[1], super.maxHp[0]);
				}
				break;
			case 4:
				// With maxClimb 30 and a full meter, the climb ends after 15 ticks, when
				// climbProgress reaches 30, or sooner if the meter hits 0 first.
				if (super.maxHp[1] >= 0 && this.climbProgress <= this.maxClimb) {
					super.maxHp[1] -= 2;
					this.climbProgress += 2;
					super.maxHp[1] = Math.max(0, super.maxHp[1]);
					if (super.maxHp[1] == 0 || this.climbProgress >= this.maxClimb) {
						// Ending a climb releases the key hold it answered: slots 5 and 18
						// first, otherwise slot 1, so the event does not fire again next tick.
						if (this.game2.enemyCounters[5] > 4 || this.game2.enemyCounters[18] > 4) {
							this.game2.triggerEvent(-5);
							this.game2.keysHeld[5] = false;
							this.game2.keysHeld[18] = false;
							this.game2.enemyCounters[5] = 0;
							this.game2.enemyCounters[18] = 0;
						} else if (this.game2.enemyCounters[1] > 4) {
							this.game2.triggerEvent(-1);
							this.game2.keysHeld[1] = false;
							this.game2.enemyCounters[1] = 0;
						}
					}
				}
				break;
			case 6:
				int fn = this.aniId;
				// An action 6 starts its special move at phase 1 (case 0 puts it back to 0).
				if (this.phase == 0) {
					this.phase = 1;
				}
				if (this.phase == 1) {
					this.game2.tickSpecial();
					if (this.drawMode == 2) {
						fn = this.game2.resolveTable(this.aniId);
					}
					// When drawMode is 2 the frame count comes from the mapped animation id, not
					// aniId itself.
					if (this.frame >= this.game2.animations.frames[fn].length - 1) {
						this.phase = 2;
						this.pauseFrames = 20;
						this.bounceCount = 0;
						this.offsetX = this.game2.screenWidth;
						this.offsetY = 0;
					}
				} else if (this.phase == 2) {
					// Slides in from the right edge at 40 pixels per tick, since pauseFrames is
					// set to 20 on entering phase 2, clamped to a point left of screen centre by
					// jumpOffsets for the current layout.
					this.offsetX -= this.pauseFrames << 1;
					this.offsetY -= this.pauseFrames << 1;
					if (this.offsetX <= (this.game2.screenWidth >> 1) - this.jumpOffsets[this.game2.layoutIndex][0]) {
						// Every tick spent at the clamp counts a bounce and shakes the screen; the
						// first four bounces add the bounceOffsets jitter, and ten end phase 2.
						this.bounceCount++;
						this.game2.shakeFrames = 4;
					}
					this.offsetX = Math.max(this.offsetX, (this.game2.screenWidth >> 1) - this.jumpOffsets[this.game2.layoutIndex][0]);
					this.offsetY = Math.max(this.offsetY, (this.game2.screenHeight >> 1) - this.jumpOffsets[this.game2.layoutIndex][1]);
					if (this.bounceCount > 0 && this.bounceCount - 1 < this.bounceOffsets.length) {
						this.offsetX += this.bounceOffsets[this.bounceCount - 1][0];
						this.offsetY += this.bounceOffsets[this.bounceCount - 1][1];
					}
					if (this.bounceCount >= 10) {
						this.bounceCount = 0;
						this.pauseFrames = 0;
						this.game2.setAnimation(this.attackId, this);
						this.phase = 3;
						this.subPhase = 0;
					}
				} else if (this.phase == 3) {
					// With no targets the result step is skipped straight to subPhase 4; otherwise
					// the result is computed once delayFrames equals targetCount.
					if (this.targetCount == 0 && this.subPhase == 0) {
						this.subPhase = 4;
					} else if (super.delayFrames == this.targetCount) {
						this.game2.attackResult = (this.game2.computeResult(this.game2.attackInfo));
						this.subPhase = 1;
					}
				}
				break;
			}

			if (this.game2.variables[49] == 0) {
				AnimStep runa2_ui;
				// The rest of the tick runs only while the actor's draw mode and animation match
				// the current action step; a mismatch ends the tick early, skipping the flash
				// timer below.
				if ((runa2_ui = this.game2.mixAnis[super.selectedId].units[this.game2.mixAnis[super.selectedId].cost]).type == super.drawMode - 1
						&& runa2_ui.index == this.aniId) {
					advanceSequence();
				} else {
					return;
				}

				// The frame index is checked again because advanceSequence only resets once frame
				// passes the last image.
				if (super.frame < this.game2.mixAnis[super.selectedId].units[this.game2.mixAnis[super.selectedId].cost].items.length) {
					ImageData image = this.game2.mixAnis[super.selectedId].units[this.game2.mixAnis[super.selectedId].cost].items[super.frame];
					this.game2.queueDraw(this, image, 0, 0, 0);
				} else {
					super.frame = 0;
				}
				for (i = 0; i < super.activeUnits.size(); i++) {
					ImageData element2 = (runa2_ui = (AnimStep) super.activeUnits.elementAt(i)).items[runa2_ui.frame];
					this.game2.queueDraw(this, element2, 1, runa2_ui.posX, runa2_ui.posY);
				}
				sortDrawOrder();
			}
		}
		// A flash lasts 21 ticks of this update before it is cleared.
		if (this.game2.flashType > 0) {
			game2.flashTimer++;
			if (game2.flashTimer > 20) {
				game2.flashType = 0;
				game2.flashTimer = 0;
				game2.flashValue = 0;
			}
		}
	}

	/**
	 * Advances the scripted scene by one tick.
	 */
	public final void updateScript() {
		switch (this.game2.sceneStep) {
		case 0:
			this.game2.bgScrollSpeed = -10;
			this.game2.scroll(2, 0);
			// The scroll position wraps at 1032 so the background loops.
			if (this.game2.scrollPos >= 1032) {
				this.game2.scrollPos = 0;
			}
			this.game2.sceneTimer++;
			if (this.game2.sceneTimer > 2) {
				// The bar speeds up each tick by the growing timer and is clamped at 40, which
				// marks the step done.
				this.game2.barTop -= this.game2.sceneTimer;
				if (this.game2.barTop <= 40) {
					this.game2.barTop = 40;
					this.game2.variables[40] = 1;
					this.game2.sceneStep++;
					this.game2.sceneTimer = 0;
				}
			}
			return;
		case 1:
			this.game2.bgScrollSpeed = -10;
			this.game2.scroll(2, 0);
			if (this.game2.scrollPos >= 1032) {
				this.game2.scrollPos = 0;
			}
			if (this.game2.mode == 401) {
				this.game2.sceneTimer = 0;
				this.game2.sceneStep++;
			}
			return;
		case 2:
			if (this.game2.sceneStep == 2) {
				this.game2.bgScrollSpeed = -10;
				this.game2.scroll(2, 0);
				if (this.game2.scrollPos >= 1032) {
					this.game2.scrollPos = 0;
				}
			}
			this.game2.sceneTimer++;
			if (this.game2.sceneTimer > 8) {
				this.game2.sceneTimer = 0;
				this.game2.sceneStep++;
				this.game2.barTop = (this.game2.screenHeight >> 1) - 3;
				this.game2.letterboxBottom = this.game2.screenHeight >> 1;
				this.game2.leftX = -this.game2.animations.frameA[this.game2.portraitA];
				this.game2.introAnimY = (this.game2.screenHeight - this.game2.animations.frameB[this.game2.portraitA]) >> 1;
				this.game2.rightX = this.game2.screenWidth;
				this.game2.rightY = (this.game2.screenHeight - this.game2.rightImage.getHeight()) >> 1;
				this.game2.uiFlags[14] = false;
			}
			return;
		case 3:
		case 10:
			this.game2.sceneTimer++;
			// The timer is never negative here, as the earlier steps reset it to 0, so the bars
			// always move; over ticks 1 to 11 they open by 66 pixels each side.
			if (this.game2.sceneTimer < 0) {
				return;
			}
			this.game2.barTop -= this.game2.sceneTimer;
			this.game2.letterboxBottom += this.game2.sceneTimer;
			if (this.game2.sceneTimer >= 11) {
				this.game2.sceneStep++;
				this.game2.sceneTimer = 0;
			}
			return;
		case 4:
		case 11:
			this.game2.slideSpeed -= 15;
			this.game2.leftX += Math.abs(this.game2.slideSpeed);
			int i = 0;
			if (this.game2.sceneStep == 11) {
				i = ((this.game2.screenWidth >> 1) - this.game2.animations.frameA[this.game2.portraitB]);
			}
			// Step 4 slides the left portrait to x 0 and step 11 to just left of centre; the shake
			// plays only after it lands.
			this.game2.leftX = Math.min(i, this.game2.leftX);
			if (this.game2.leftX != i) {
				return;
			}

			if (this.game2.sceneTimer < this.game2.shakeOffsets.length) {
				this.game2.leftX -= this.game2.shakeOffsets[this.game2.sceneTimer][0];
				this.game2.introAnimY -= this.game2.shakeOffsets[this.game2.sceneTimer][1];
				this.game2.sceneTimer++;
				return;
			}

			this.game2.slideSpeed = 0;
			this.game2.sceneTimer = 0;
			this.game2.sceneStep++;
			return;
		case 5:
		case 13:
			this.game2.slideSpeed -= 15;
			this.game2.rightX += this.game2.slideSpeed;
			int j = this.game2.screenWidth - this.game2.rightImage.getWidth() + 20;
			if (this.game2.sceneStep == 13) {
				j = this.game2.screenWidth >> 1;
			}
			this.game2.rightX = Math.max(j, this.game2.rightX);
			if (this.game2.rightX != j) {
				return;
			}

			if (this.game2.sceneTimer < this.game2.shakeOffsets.length) {
				this.game2.rightX -= this.game2.shakeOffsets[this.game2.sceneTimer][0];
				this.game2.rightY -= this.game2.shakeOffsets[this.game2.sceneTimer][1];
				this.game2.sceneTimer++;
			} else {
				// After the shake, step 5 waits until the timer reaches 5, while step 13 moves on
				// at once.
				if ((this.game2.sceneStep != 5 || this.game2.sceneTimer < 5) && this.game2.sceneStep != 13) {
					this.game2.sceneTimer++;
					return;
				}
				this.game2.slideSpeed = 0;
				this.game2.sceneTimer = 0;
				this.game2.sceneStep++;
			}
			return;
		case 6:
			this.game2.sceneTimer++;
			if (this.game2.sceneTimer <= 3) {
				return;
			}
			this.game2.sceneTimer = 0;
			this.game2.sceneStep++;
			return;
		case 7:
		case 15:
			this.game2.sceneTimer++;
			if (this.game2.sceneTimer < 7) {
				return;
			}
			this.game2.sceneTimer = 0;
			this.game2.sceneStep++;
			return;
		case 8:
		case 18:
			this.game2.sceneTimer++;
			if (this.game2.sceneTimer <= 8) {
				return;
			}
			this.game2.sceneTimer = 0;
			this.game2.sceneStep++;
			this.game2.scrollPos = 0;
			this.game2.frameCounter = 0;
			return;
		case 9:
			// Step 9 is a 65-tick timeline for the guide and the first npc; ticks 26 to 30 and 46
			// to 51 set no trigger.
			if (this.game2.sceneTimer < 18) {
				this.game2.guide.typeId = 6;
				this.game2.guide.baseX = (short) (this.game2.guide.baseX + (this.game2.walkSpeed - 2));
				this.game2.setAnimation(this.game2.guide.walkAnims[GameState.directionIndex(6)], this.game2.guide);
			} else if (this.game2.sceneTimer == 18) {
				this.game2.setAnimation(this.game2.guide.idleAnims[GameState.directionIndex(6)], this.game2.guide);
				this.game2.pendingTrigger = -5;
			} else if (this.game2.sceneTimer > 18 && this.game2.sceneTimer <= 20) {
				this.game2.pendingTrigger = 5;
			} else if (this.game2.sceneTimer > 20 && this.game2.sceneTimer <= 25) {
				this.game2.pendingTrigger = 5;
			} else if (this.game2.sceneTimer > 30 && this.game2.sceneTimer <= 35) {
				this.game2.pendingTrigger = 5;
			} else if (this.game2.sceneTimer > 35 && this.game2.sceneTimer <= 40) {
				this.game2.pendingTrigger = 5;
			} else if (this.game2.sceneTimer > 40 && this.game2.sceneTimer <= 45) {
				this.game2.pendingTrigger = 5;
			} else if (this.game2.sceneTimer > 45 && this.game2.sceneTimer < 50) {
				this.game2.guide.typeId = 6;
				this.game2.guide.baseX = (short) (this.game2.guide.baseX + (this.game2.walkSpeed - 2));
				this.game2.setAnimation(this.game2.guide.walkAnims[GameState.directionIndex(6)], this.game2.guide);
			} else if (this.game2.sceneTimer == 50) {
				this.game2.setAnimation(this.game2.guide.idleAnims[GameState.directionIndex(6)], this.game2.guide);
				this.game2.pendingTrigger = -5;
				this.game2.shakeType = 0;
				this.game2.shakeFrames = 4;
			} else if (this.game2.sceneTimer > 51 && this.game2.sceneTimer < 60) {
				this.game2.pendingTrigger = 5;
			} else if (this.game2.sceneTimer == 60) {
				this.game2.guide.typeId = 6;
				this.game2.guide.baseX = (short) (this.game2.guide.baseX + (this.game2.walkSpeed - 2));
				this.game2.setAnimation(this.game2.guide.walkAnims[GameState.directionIndex(6)], this.game2.guide);
			}
			if (this.game2.sceneTimer == 27) {
				this.game2.shakeType = 0;
				this.game2.shakeFrames = 4;
			}
			if (this.game2.sceneTimer < 4) {
				this.game2.npcs[0].baseX -= 4;
				this.game2.setAnimation(this.game2.npcs[0].walkAnims[GameState.directionIndex(4)], this.game2.npcs[0]);
			} else if (this.game2.sceneTimer >= 4 && this.game2.sceneTimer < 7) {
				this.game2.npcs[0].baseX -= 4;
				this.game2.setAnimation(this.game2.npcs[0].walkAnims[GameState.directionIndex(4)], this.game2.npcs[0]);
			}
			this.game2.sceneTimer++;
			if (this.game2.sceneTimer < 65) {
				return;
			}
			this.game2.sceneStep++;
			this.game2.sceneTimer = 0;
			this.game2.bgX = 0;
			this.game2.bossImageY = -this.game2.screenHeight;
			this.game2.guide.baseX = (short) (this.game2.screenWidth >> 1);
			this.game2.npcs[0].active = false;
			this.game2.barTop = (this.game2.screenHeight >> 1) - 3;
			this.game2.letterboxBottom = this.game2.screenHeight >> 1;
			this.game2.leftX = -this.game2.animations.frameA[this.game2.portraitB];
			this.game2.introAnimY = (this.game2.screenHeight - this.game2.animations.frameB[this.game2.portraitB]) >> 1;
			this.game2.rightX = this.game2.screenWidth;
			this.game2.rightY = (this.game2.screenHeight - this.game2.animations.frameB[this.game2.portraitC]) >> 1;
			return;
		case 12:
		case 14:
			this.game2.sceneTimer++;
			if (this.game2.sceneTimer <= 5) {
				return;
			}
			this.game2.sceneTimer = 0;
			this.game2.sceneStep++;
			if (this.game2.sceneStep != 15) {
				return;
			}
			this.game2.frameCounter = 0;
			return;
		case 16:
			this.game2.sceneTimer++;
			if (this.game2.sceneTimer <= 8) {
				return;
			}
			this.game2.sceneStep++;
			this.game2.sceneTimer = 0;
			this.game2.dropSpeed = 0;
			super.deathState = 6;
			this.game2.setAnimation(417, this);
			return;
		case 17:
			this.game2.sceneTimer++;
			if (this.game2.sceneTimer == 15) {
				this.game2.setAnimation(345, this);
			} else if (this.game2.sceneTimer >= 37) {
				this.game2.sceneStep++;
				this.game2.sceneTimer = 0;
			}
			return;
		case 19:
			if (this.game2.frameCounter < 19) {
				return;
			}
			this.game2.sceneStep++;
			this.game2.sceneTimer = 0;
			this.game2.finishScene();
			return;
		case 101:
			this.game2.sceneTimer++;
			if (this.game2.slideOffsets[0] < -this.game2.screenWidth) {
				this.game2.sceneStep++;
				this.game2.sceneTimer = 0;
				this.game2.dropSpeed = 0;
				super.deathState = 6;
				this.game2.setAnimation(417, this);
				return;
			}
			return;
		case 103:
			this.game2.slideSpeed += 15;
			this.game2.rightX += this.game2.slideSpeed;
			this.game2.rightX = Math.min(((this.game2.screenWidth >> 1) - this.game2.panelImage.getWidth()), this.game2.rightX);
			if (this.game2.rightX != ((this.game2.screenWidth >> 1) - this.game2.panelImage.getWidth())) {
				return;
			}
			if (this.game2.sceneTimer < this.game2.shakeOffsets.length) {
				this.game2.rightX += this.game2.shakeOffsets[this.game2.sceneTimer][0];
				this.game2.rightY += this.game2.shakeOffsets[this.game2.sceneTimer][1];
			} else if (this.game2.sceneTimer >= 1) {
				this.game2.sceneStep++;
				this.game2.sceneTimer = 0;
				this.game2.slideSpeed = 0;
				this.game2.logoX = this.game2.screenWidth;
				this.game2.logoY = ((this.game2.screenHeight - this.game2.logoImage.getHeight()) >> 1) + 20;
			}
			this.game2.sceneTimer++;
			this.game2.shakeType = 2;
			this.game2.shakeFrames = 4;
			return;
		case 104:
			this.game2.slideSpeed -= 15;
			this.game2.logoX += this.game2.slideSpeed;
			this.game2.logoX = Math.max(this.game2.screenWidth >> 1, this.game2.logoX);
			if (this.game2.logoX != (this.game2.screenWidth >> 1)) {
				return;
			}
			if (this.game2.sceneTimer < this.game2.shakeOffsets.length) {
				this.game2.logoX -= this.game2.shakeOffsets[this.game2.sceneTimer][0];
				this.game2.logoY -= this.game2.shakeOffsets[this.game2.sceneTimer][1];
			} else if (this.game2.sceneTimer >= 25) {
				this.game2.dropSpeed -= 15;
				this.game2.rightY += this.game2.dropSpeed;
				this.game2.logoY -= this.game2.dropSpeed;
				if (this.game2.sceneTimer >= 30) {
					this.game2.sceneStep++;
					this.game2.sceneTimer = 20;
					this.game2.setAnimation(425, this);
				}
			}
			this.game2.sceneTimer++;
			return;
		case 105:
			this.game2.sceneTimer++;
			if (this.game2.sceneTimer == 22) {
				this.game2.setAnimation(345, this);
				return;
			} else if (this.game2.sceneTimer >= 47) {
				this.game2.sceneStep++;
				this.game2.sceneTimer = 0;
				this.game2.rightX = this.game2.screenWidth;
				this.game2.rightY = 10;
				this.game2.bgX = 0;
				this.game2.bossImageY = 0;
			}
			return;
		case 107:
			if (this.game2.sceneTimer < this.game2.moveOffsets.length) {
				this.game2.rightX += this.game2.moveOffsets[this.game2.sceneTimer][0];
				this.game2.rightY += this.game2.moveOffsets[this.game2.sceneTimer][1];
			} else {
				this.game2.sceneTimer = 0;
				// Setting the step directly jumps out of the 100 range back to step 8; step 108
				// likewise jumps to step 9.
				this.game2.sceneStep = 8;
				this.game2.extraX = this.game2.screenWidth;
				this.game2.extraY = 209;
			}
			this.game2.sceneTimer++;
			return;
		case 108:
			if (this.game2.sceneTimer < this.game2.moveOffsets.length) {
				this.game2.extraX += this.game2.moveOffsets[this.game2.sceneTimer][0];
				this.game2.extraY += this.game2.moveOffsets[this.game2.sceneTimer][1];
			} else {
				this.game2.sceneTimer = 0;
				this.game2.sceneStep = 9;
			}
			this.game2.sceneTimer++;
			return;
		case 109:
			if (this.game2.confirmPressed) {
				this.game2.finishScene();
			}
			return;
		}
	}

	/**
	 * Resets to the idle state once the current step's frames are exhausted.
	 */
	public final void advanceSequence() {
		// Runs only after the last image of the current step; it then returns the actor to idle,
		// clears cutscene and trigger locks, and sets play state 4.
		if (frame > game2.mixAnis[selectedId].units[game2.mixAnis[selectedId].cost].items.length - 1) {
			frame = 0;
			if (game2.gameType != 1) {
				game2.variables[47] = 0;
			}
			actionType = 0;
			int animIndex;
			// Stand animations exist only for type indices 0 to 3, so other types keep their
			// current animation.
			if ((animIndex = GameState.directionIndex(typeId)) >= 0 && animIndex < 4) {
				game2.setAnimation(idleAnims[animIndex], this);
			}
			game2.cutsceneActive = false;
			game2.triggerLocked = false;
			waitTimer = 0;
			game2.playState = 4;
		}
	}

	public final void draw(int dx, int dy) {
		super.draw(game2.graphics, baseX + dx, baseY + dy);
	}

	short animFrame = -1;
	int spawnDelay;
	byte state2 = -1;
	short hitTimer = -1;
	short cooldown = -1;
	short jumpVelocity = -1;
	short moveSpeed2 = -1;
	short targetIndex3 = -1;
	int waitTimer2 = 0;
	int phase = 0;
	int subPhase = 0;
	private int bounceCount = 0;
	int offsetX = 0;
	int offsetY = 0;
	private int[][] jumpOffsets = {{64, 96}, {92, 51}};
	private int[][] bounceOffsets = {{3, -2}, {-2, 3}, {1, -1}, {-1, 1}};
	int groundY = 436;
	short[][] hitBoxes;
	byte[][] collisionMap;
	int[] fallSteps = {1, 1, 1};
	int maxSpeed = 100;
	short lastDirection = -1;
	short lastAnimation = -1;
	short stepIndex = -1;
	short[][] keyFrames = new short[5][2];
	int climbProgress;
	private int maxClimb = 30;
	int targetCount;
	int[] frameOffsets;
	short cooldownB = -1;
	short posX, posY, targetX, faceTarget;
	byte facingDir, moveDir, animIndex;
	int upgradeTimes = 1, attackBonus;
	byte layer;
	int skillCost, energy, zone;
	int[] energyCost = new int[2];
}
