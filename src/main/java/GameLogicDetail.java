/*
 * Loads a map and runs each game tick, working entirely on the shared GameState plus one input
 * source. load either restores picture needs from a saved snapshot or performs the full sequence:
 * tables, professions, sprites, events, hero placement, animations and pictures. It returns 1 on
 * success and 0 after any exception. update moves table-driven enemies with corner collision
 * probes and advances the frame timers of animated tiles in view. It then handles input for the
 * current mode (scrolling narration, the save menu, the game-over prompt or normal play with save
 * points), and finally drifts the ambient effects and refreshes the frame.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

/**
 * Keeps only the game state and the input references; the GameThread handed to the constructor is
 * not stored.
 */
public final class GameLogicDetail {

	/**
	 * Shared state that both load and update read and mutate; assigned once by the constructor.
	 */
	private GameState game = null;

	/**
	 * Queried with key codes 12 to 18 by the narration, menu and game-over handling in update.
	 */
	private SoundStateReset input = null;

	/**
	 * The thread argument is accepted but ignored.
	 */
	public GameLogicDetail(GameThread thread, GameState game, SoundStateReset input) {
		this.game = game;
		this.input = input;
	}

	/**
	 * stage records how far loading got and is printed with any exception so the failing step can
	 * be located. Every exception is caught here, clears game.loading and makes the method return
	 * 0.
	 */
	public final int load() {
		int stage = 0;
		try {
			// The same value the game-over reload assigns before requesting a restart.
			this.game.screenTimer = 200;
			this.game.midi.stopAll();
			MapLoader mapLoader = new MapLoader(this.game);
			// Set true here and cleared at the end or in the catch, so loading is false whenever
			// load returns.
			game.loading = true;
			mapLoader.loadTips();
			stage = 1;
			// The world is rebuilt up front only when continuing from a save outside a new game.
			if (!game.newGame && game.loadedSave) {
				game.initWorld();
			}
			game.resetView();
			stage = 111;
			int count;
			// A restore keeps the already-loaded tables and only rebuilds which pictures are
			// needed; the else branch reloads everything.
			if (game.loadedSave) {
				game.advanceLoading();
				// picIds, frameCounts, needed and savedPicFlags are indexed in parallel by
				// picture.
				count = game.picCache.picIds.length;
				for (int i = 0; i < count; i++) {
					// Each picture stores frameCounts[i] + 1 values, so the inner bound includes
					// frameCounts[i] itself; savedPicFlags must have at least that many entries per row.
					for (int j = 0; j < game.picCache.frameCounts[i] + 1; j++) {
						game.picCache.needed[i][j] = game.savedPicFlags[i][j];
					}
				}
				// The needed flags are copied from the snapshot before the animation and picture
				// loaders run.
				mapLoader.loadMixAnimations();
				mapLoader.loadAnimationFrames();
				// Recolour pictures marked used are required again only on platforms 7 and 3.
				if ((game.platform == 7) || (game.platform == 3)) {
					count = game.savedColorAniUsed.length;
					for (int i = 0; i < count; i++) {
						if (game.savedColorAniUsed[i]) {
							// aniIds maps a recolour entry index to the sprite picture id that
							// must be required.
							short tableIndex = game.colorAniData.aniIds[i];
							mapLoader.requireSpritePic(tableIndex);
						}
					}
					mapLoader.prepareColorAni();
					mapLoader.markNeededPics();
				}
				game.advanceLoading();
				mapLoader.loadPicFrames();
				// The saved snapshot and recolour marks are used once, then dropped so a later load
				// cannot restore them again.
				game.savedPicFlags = null;
				game.savedColorAniUsed = null;
				game.finishRestoreLoad();
			} else {
				// Progress tracking starts only on the full load; each later advanceLoading call
				// moves it on.
				game.startLoading(100, 25);
				game.advanceLoading();
				// A fresh queue replaces any actions left from the previous map.
				game.actionQueue = new ActionQueue(game);

				mapLoader.resetFrameFlags();
				System.gc();
				// Professions are read only while the table is null, so a successful read happens
				// at most once per game state.
				if (mapLoader.game.professions == null) {
					new Vector();
					try {
						DataInputStream stream = null;
						InputStream resourceStream;
						// The resource is looked up from the classpath root; when it is absent,
						// stream stays null and the table stays null, so the next load tries
						// again.
						if ((resourceStream = mapLoader.getClass().getResourceAsStream("/Profession")) != null) {
							stream = new DataInputStream(resourceStream);
						}
						if (stream != null) {
							// Record layout: a short count, then per record a short id, one unused
							// short, and per stat a base value followed by a short growth value.
							short professionCount = stream.readShort();
							// The array is sized by the count but filled by id, so every stored id
							// must lie between 0 and count - 1.
							mapLoader.game.professions = new Profession[professionCount];
							for (int i = 0; i < professionCount; i++) {
								short professionId = stream.readShort();
								mapLoader.game.professions[professionId] = new Profession();
								// Read only to advance past its two bytes.
								stream.readShort();
								// The number of stats per profession comes from attNames, not from
								// the file, so the file must hold exactly that many pairs per
								// record.
								int statCount = mapLoader.game.attNames.length;
								mapLoader.game.professions[professionId].base = new int[statCount];
								mapLoader.game.professions[professionId].growth = new int[statCount];
								for (int j = 0; j < statCount; j++) {
									// the first two stats are stored as ints, the others as shorts
									if (j != 0 && j != 1) {
										mapLoader.game.professions[professionId].base[j] = stream.readShort();
									} else {
										mapLoader.game.professions[professionId].base[j] = stream.readInt();
									}
									mapLoader.game.professions[professionId].growth[j] = stream.readShort();
								}
							}
						}
						if (stream != null) {
							stream.close();
						}
					} catch (Exception e) {
						System.out.println("error at 读职业 readJProfession " + e.toString());
					}
				}
				mapLoader.loadMixAnimations();
				game.advanceLoading();
				// All sprite tables are loaded before move orders, events, AI and tasks, which
				// come after them in this sequence.
				mapLoader.loadSprites();
				mapLoader.loadSpriteScenes();
				mapLoader.loadSpriteRoles();
				mapLoader.loadSpriteOthers();
				mapLoader.loadSpriteEnemies();
				stage = 2;
				game.advanceLoading();
				stage = 3;
				stage = 4;
				stage = 5;
				mapLoader.loadMoveOrders();
				stage = 7;
				stage = 8;
				stage = 9;
				System.gc();
				stage = 10;
				mapLoader.loadEvents(-1);
				mapLoader.loadAi();
				mapLoader.loadTasks();
				stage = 11;
				// A new game places the hero at a fixed cell on a fixed map and lays out the intro
				// scene.
				if (game.newGame) {
					game.hero.tileRow = 7;
					game.hero.tileCol = 1;
					game.hero.init(game.hero.tileRow, game.hero.tileCol, 20);
					game.hero.baseX = -40;
					game.hero.baseY += 4;
					game.hero.dir = 6;
					game.currentMap = 47;
					game.initWorld();
					game.sceneStep = 3;
					// Both bars start near the vertical middle; for screenHeight 320, barTop is
					// 157 and letterboxBottom 160.
					game.barTop = (game.screenHeight >> 1) - 3;
					game.letterboxBottom = game.screenHeight >> 1;
					// The left portrait starts one portrait width past the left edge and the right
					// image at the right edge, so both begin off screen.
					game.leftX = -game.animations.widths[game.portraitA];
					// The shift binds after the subtraction, so this is (screenHeight - height) /
					// 2; height 100 on a 320 screen gives 110.
					game.introAnimY = game.screenHeight - game.animations.heights[game.portraitA] >> 1;
					game.rightX = game.screenWidth;
					game.rightY = game.screenHeight - game.rightImage.getHeight() >> 1;
				} else {
					game.hero.activeUnits.removeAllElements();
					// The hero's units are emptied and its queue cleared before moving to the
					// spawn cell, so no queued step from the previous map survives.
					game.hero.pathSteps = new int[0][2];
					game.hero.init(game.hero.tileRow,
							game.hero.tileCol, 1);
					// The map and the save are read once the tables they index are loaded, and
					// after the hero's reset, which would undo the saved facing and experience.
					game.initWorld();
				}
				System.gc();
				mapLoader.loadColorAni();
				// A new game starts unscrolled, with scroll limits of one screen, and the first
				// unit moved 100 pixels right.
				if (game.newGame) {
					game.scrollX = 0;
					game.scrollY = 0;
					game.maxScrollX = game.screenWidth;
					game.maxScrollY = game.screenHeight;
					game.units[0].baseX += 100;
				}
				stage = 12;
				System.gc();
				stage = 13;
				mapLoader.loadMixAnimations();
				// With variables[49] at 0 the hero simply idles in its facing; otherwise an event
				// is played using the hero's hitTimer.
				if (game.variables[49] == 0) {
					game.setAnimation(
							game.hero.idleAnims[GameState.directionIndex(game.hero.dir)],
							game.hero);
				} else {
					System.out.println("小石破天4444");
					game.scriptRunner.playEvent(-1, -1, -1, -1, 2,
							game.hero.hitTimer, true);
				}
				// Each unit is given the idle animation for its current facing before the frames
				// are loaded.
				if (game.units != null) {
					for (int i = 0; i < game.units.length; i++) {
						game.setAnimation(game.units[i].idleAnims[GameState.directionIndex(game.units[i].dir)], game.units[i]);
					}
				}
				// Same frame, recolour and picture order as the restore branch uses, here applied
				// unconditionally.
				mapLoader.loadAnimationFrames();
				mapLoader.prepareColorAni();
				mapLoader.markNeededPics();
				mapLoader.loadPicFrames();
				stage = 15;
				// The pending id lists are emptied after the pictures are loaded, so the next load
				// starts with empty lists.
				mapLoader.pendingAniIds.removeAllElements();
				mapLoader.pendingColorAniIds.removeAllElements();
				game.transition.paused = false;
				game.resetState();
				// 401 is also the mode update assigns when narration or credits end.
				game.mode = 401;
			}
			// Runs after either branch, so queued messages never carry over to the new map.
			if (game.messages != null) {
				game.messages.removeAllElements();
			}
			game.centerView(true, 0, 0);
			game.loading = false;
			stage = 16;
			// restartRequested is set by the game-over reload path; the transition is unpaused for
			// that restart.
			if (game.restartRequested) {
				game.transition.setPaused(false);
			}
		} catch (Exception e) {
			System.out.println("error at gameLogicDetail.load()" + e + " "
					+ stage);
			e.printStackTrace();
			game.loading = false;
			return 0;
		}
		// The result is 1 when loading succeeded and 0 when it failed.
		return 1;
	}

	/**
	 * Runs one tick. The enemy logic runs first, then animation frames, then mode-specific input,
	 * then effects and the frame refresh; only a save-point activation returns early.
	 */
	public final void update() {
		// GameThread.defaultDelay is static and shared. It drops to 10 during a new game or while
		// the hero's state is 6, and is 18 otherwise.
		if ((game.newGame) || ((game.hero != null) && (game.hero.state == 6))) {
			GameThread.defaultDelay = 10;
		} else {
			GameThread.defaultDelay = 18;
		}
		// Only the enemy loop is guarded, so one failing enemy stops the remaining enemies for
		// this tick while animations and input still run.
		try {
			// Each stats entry links to its sprite through entityIndex, and the sprite's animation
			// recordId selects its behaviour layout in spriteOthers.
			for (int enemyIndex = 0; enemyIndex < game.stats.length; enemyIndex++) {
				PlayerStats enemy = game.stats[enemyIndex];
				Sprite sprite = game.entities[enemy.entityIndex];
				MenuLayout menu = game.spriteOthers[sprite.animation.recordId];
				// The enemy reacts only while the hero stands inside its box, which starts at the
				// sprite position minus the layout offsets and extends by boxWidth and
				// boxHeight.
				if ((game.hero.baseX >= sprite.posX - menu.boxOffsetX)
						&& (game.hero.baseX <= sprite.posX - menu.boxOffsetX
								+ menu.boxWidth)
						&& (game.hero.baseY >= sprite.posY - menu.boxOffsetY)
						&& (game.hero.baseY <= sprite.posY - menu.boxOffsetY
								+ menu.boxHeight)) {
					// While the hero is inside the box the mode becomes the layout's alertMode;
					// outside it the mode falls back to 0 unless it is 1, which sticks until the
					// range check below resets it.
					enemy.mode = menu.alertMode;
				} else if (enemy.mode != 1) {
					enemy.mode = 0;
				}
				// The old direction and motion are kept so that an animation event fires only when
				// one of them changes this tick.
				byte oldAttack = enemy.direction;
				byte oldDefense = enemy.motion;
				// The mode picks direction and motion; the motion switch that follows plays
				// animations and sets steps.
				switch (enemy.mode) {
				case 0:
					switch (menu.idleMode) {
					case 1:
						// The direction is rerolled only every 20 ticks, and the motion every 3
						// ticks.
						if (game.tick % 20 == 0) {
							// Roll 1 faces 4 and roll 2 faces 6; any other value keeps the current
							// direction.
							int roll = game.randomRange(1, 2);
							if (roll == 1) {
								enemy.direction = 4;
							} else if (roll == 2) {
								enemy.direction = 6;
							}
						}
						if (game.tick % 3 == 0) {
							// Motion becomes 1 when game.chance(200) holds and 0 otherwise.
							if (game.chance(200)) {
								enemy.motion = 1;
							} else {
								enemy.motion = 0;
							}
						}
						break;
					case 2:
						// Unlike idle mode 1, this mode rerolls among four directions and the
						// motion on every tick.
						int roll = game.randomRange(1, 4);
						if (roll == 1) {
							enemy.direction = 4;
						} else if (roll == 2) {
							enemy.direction = 6;
						} else if (roll == 3) {
							enemy.direction = 2;
						} else if (roll == 4) {
							enemy.direction = 8;
						}
						if (game.chance(700)) {
							enemy.motion = 1;
						} else {
							enemy.motion = 0;
						}
						break;
					case 3:
						if (game.tick % 10 == 0) {
							// A pick of 0 keeps the current direction.
							int pick = game.randomRange(0, 2);
							if (pick == 1) {
								enemy.direction = 4;
							} else if (pick == 2) {
								enemy.direction = 6;
							}
						}
						break;
					case 4:
						// Idle mode 4 switches between the two special animations: a finished
						// animation that is not the left one starts the left one, and a finished
						// left one starts the right one.
						int frameCount = game.animations.frames[sprite.animation.picId].length;
						// The state switch happens only on the last frame of the final loop, when
						// loopCount has reached its loop count.
						if (sprite.animation.frameIndex == frameCount - 1) {
							if ((sprite.animation.picId != menu.specialLeftAnim)
									&& (sprite.animation.loopCount == game.animations.loops[sprite.animation.picId])) {
								game.scriptRunner.playEvent(0, 0, -1,
										sprite.spriteId, 2, menu.specialLeftAnim,
										true);
							} else if ((sprite.animation.picId != menu.specialRightAnim)
									&& (sprite.animation.loopCount == game.animations.loops[sprite.animation.picId])) {
								game.scriptRunner.playEvent(0, 0, -1,
										sprite.spriteId, 2, menu.specialRightAnim, true);
							}
						}
						break;
					}
					break;
				case 1:
					// Motion 2 marks the leap as already started, so the direction and speeds are
					// set only once.
					if (enemy.motion != 2) {
						// With the hero at or to the right of the sprite it takes direction 4 and
						// stepX -5, otherwise direction 6 and stepX 5; stepY is -8 either way.
						if (game.hero.baseX >= sprite.posX) {
							enemy.direction = 4;
							enemy.stepX = -5;
							enemy.stepY = -8;
						} else {
							enemy.direction = 6;
							enemy.stepX = 5;
							enemy.stepY = -8;
						}
						enemy.motion = 2;
					}
					break;
				case 3:
					// Mode 3 faces 6 when the hero is at or right of the sprite and 4 otherwise,
					// then sets motion 4, the distance-checked walk.
					if (game.hero.baseX >= sprite.posX) {
						enemy.direction = 6;
					} else {
						enemy.direction = 4;
					}
					enemy.motion = 4;
					break;
				}
				switch (enemy.motion) {
				case 0:
					// Steps are zeroed every tick, but the stand animation is replayed only when
					// motion or direction changed.
					enemy.stepX = 0;
					enemy.stepY = 0;
					if ((oldDefense != enemy.motion)
							|| (oldAttack != enemy.direction)) {
						switch (enemy.direction) {
						case 2:
							game.scriptRunner.playEvent(0, 0, -1, sprite.spriteId,
									2, menu.standUpAnim, true);
							break;
						case 4:
							game.scriptRunner.playEvent(0, 0, -1, sprite.spriteId,
									2, menu.standLeftAnim, true);
							break;
						case 6:
							game.scriptRunner.playEvent(0, 0, -1, sprite.spriteId,
									2, menu.standRightAnim, true);
							break;
						case 8:
							game.scriptRunner.playEvent(0, 0, -1, sprite.spriteId,
									2, menu.standDownAnim, true);
							break;
						}
					}
					break;
				case 1:
					if ((oldDefense != enemy.motion)
							|| (oldAttack != enemy.direction)) {
						switch (enemy.direction) {
						case 2:
							game.scriptRunner.playEvent(0, 0, -1, sprite.spriteId,
									2, menu.walkUpAnim, true);
							// Walk steps are set only on a change and are kept on later ticks
							// until the motion or direction changes again.
							enemy.stepY = (byte) (-enemy.speed);
							break;
						case 4:
							game.scriptRunner.playEvent(0, 0, -1, sprite.spriteId,
									2, menu.walkLeftAnim, true);
							enemy.stepX = (byte) (-enemy.speed);
							break;
						case 6:
							game.scriptRunner.playEvent(0, 0, -1, sprite.spriteId,
									2, menu.walkRightAnim, true);
							enemy.stepX = enemy.speed;
							break;
						case 8:
							game.scriptRunner.playEvent(0, 0, -1, sprite.spriteId,
									2, menu.walkDownAnim, true);
							enemy.stepY = enemy.speed;
							break;
						}
					}
					break;
				case 2:
					if ((oldDefense != enemy.motion)
							|| (oldAttack != enemy.direction)) {
						switch (enemy.direction) {
						case 4:
							game.scriptRunner.playEvent(0, 0, -1, sprite.spriteId,
									2, menu.specialLeftAnim, true);
							break;
						case 6:
							game.scriptRunner.playEvent(0, 0, -1, sprite.spriteId,
									2, menu.specialRightAnim, true);
						}
					}
					// Motion 2 applies its step here directly, keeping the same stepX and stepY on
					// every tick.
					sprite.posX += enemy.stepX;
					sprite.posY += enemy.stepY;
					break;
				case 4:
					// Within 36 pixels of the hero the enemy stops (stepX 0) and plays its stop
					// animation; farther away it moves again.
					int howFar = Math.abs(game.hero.baseX - sprite.posX);
					switch (enemy.direction) {
					case 4:
						if (howFar < 36) {
							// Once stopped with an unchanged state, the stop animation is not
							// restarted on every tick.
							if ((enemy.stepX == 0) && (oldDefense == enemy.motion)
									&& (oldAttack == enemy.direction)) {
								break;
							}
							game.scriptRunner.playEvent(0, 0, -1, sprite.spriteId,
									2, menu.specialLeftAnim, true);
							enemy.stepX = 0;
						} else {
							// Likewise, a walk already under way is not restarted.
							if ((enemy.stepX != 0) && (oldDefense == enemy.motion)
									&& (oldAttack == enemy.direction)) {
								break;
							}
							game.scriptRunner.playEvent(0, 0, -1, sprite.spriteId,
									2, menu.walkLeftAnim, true);
							enemy.stepX = (byte) (-enemy.speed);
						}
						break;
					case 6:
						if (howFar < 36) {
							if ((enemy.stepX == 0) && (oldDefense == enemy.motion)
									&& (oldAttack == enemy.direction)) {
								break;
							}
							game.scriptRunner.playEvent(0, 0, -1, sprite.spriteId,
									2, menu.specialRightAnim, true);
							enemy.stepX = 0;
						} else {
							if ((enemy.stepX != 0) && (oldDefense == enemy.motion)
									&& (oldAttack == enemy.direction)) {
								break;
							}
							game.scriptRunner.playEvent(0, 0, -1, sprite.spriteId,
									2, menu.walkRightAnim, true);
							enemy.stepX = enemy.speed;
						}
						break;
					}
				}
				// Enemies whose alertMode is 1 skip the collision-checked move entirely.
				if (menu.alertMode != 1) {
					int left = sprite.posX;
					int top = sprite.posY;
					int deltaLeft = enemy.stepX;
					int deltaTop = enemy.stepY;
					short detectDirection = enemy.direction;
					boolean canPass = false;
					boolean canTogetherPass = false;
					// probe the two leading corners of the sprite in its moving direction
					switch (detectDirection) {
					case 2:
						canPass = isWalkable(left - 11, top - 11, deltaLeft, deltaTop);
						canTogetherPass = isWalkable(left + 11, top - 11, deltaLeft, deltaTop);
						break;
					case 4:
						canPass = isWalkable(left - 11, top - 11, deltaLeft, deltaTop);
						canTogetherPass = isWalkable(left - 11, top + 11, deltaLeft, deltaTop);
						break;
					case 6:
						canPass = isWalkable(left + 11, top - 11, deltaLeft, deltaTop);
						canTogetherPass = isWalkable(left + 11, top + 11, deltaLeft, deltaTop);
						break;
					case 8:
						canPass = isWalkable(left - 11, top + 11, deltaLeft, deltaTop);
						canTogetherPass = isWalkable(left + 11, top + 11, deltaLeft, deltaTop);
					}
					// The move happens only when both corners land on walkable cells, and the new
					// position is then passed to the scriptRunner.
					if ((canPass) && (canTogetherPass)) {
						sprite.posX += enemy.stepX;
						sprite.posY += enemy.stepY;
						game.scriptRunner.setEntityPosition(sprite.spriteId, sprite.posX,
								sprite.posY);
					}
				}
				// A chasing enemy that leaves the visible tile range is sent back to its start
				// point (homeX, homeY) facing right.
				if ((enemy.mode == 1)
						&& ((sprite.row < game.firstRow)
								|| (sprite.row > game.lastRow)
								|| (sprite.col < game.firstCol) || (sprite.col >= game.lastCol))) {
					enemy.mode = 0;
					enemy.stepX = 0;
					enemy.stepY = 0;
					enemy.direction = 6;
					enemy.motion = 0;
					sprite.posX = enemy.homeX;
					sprite.posY = enemy.homeY;
					game.scriptRunner.playEvent(0, 0, -1, sprite.spriteId, 2,
							menu.standRightAnim, false);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Tiles visited here run from firstRow and firstCol up to but not including lastRow and
		// lastCol. occupancy is row-major per layer (row * mapCols + col), and a negative id marks
		// an empty cell.
		for (int layer = 0; layer < game.layerCount; layer++) {
			for (int i = game.firstRow; i < game.lastRow; i++) {
				for (int j = game.firstCol; j < game.lastCol; j++) {
					short entityId = -1;
					entityId = game.occupancy[layer][i
							* game.mapCols + j];
					if (entityId < 0) {
						continue;
					}
					int key = -1;
					StateSnapshot anim = game.entities[entityId].animation;
					if (anim == null) {
						continue;
					}
					// Only picture kinds 1 and 2 are animated.
					if ((anim.picKind != 1) && (anim.picKind != 2)) {
						continue;
					}
					// Called for every animated occupant, visible or not.
					game.triggerSprite(entityId);
					if (game.entities[entityId].visible) {
						if (entityId == -1) {
							continue;
						}
						anim = game.entities[entityId].animation;
						if (anim == null) {
							continue;
						}
						key = -1;
						if (anim.picKind == 1) {
							key = anim.picId;
						} else if (anim.picKind == 2) {
							// For picKind 2 the animation id is redirected through the lookup
							// table before indexing frames.
							key = game.colorAniData.baseAnims[anim.picId];
						}
						byte frameCount = (byte) game.animations.frames[key].length;
						// An out-of-range frame is reported and the animation is left untouched,
						// so it stays stuck until reset elsewhere.
						if (anim.frameIndex >= game.animations.frames[key].length) {
							System.out
									.println("播放动画超过动画帧 总帧数 "
											+ game.animations.frames[key].length
											+ " 当前帧"
											+ anim.frameIndex);
						} else {
							// animTick counts ticks on the current frame; with a duration of 3 the
							// frame advances every third tick.
							int frameId = game.animations.frames[key][anim.frameIndex];
							anim.animTick += 1;
							if (anim.animTick >= game.frameDurations[frameId]) {
								anim.animTick = 0;
								anim.frameIndex = (byte) (anim.frameIndex + 1);
								// When a linked sprite on the hero's cell reaches frame 9 or later
								// while experience[1] is positive, that value is zeroed, so this
								// fires once until it is set again.
								if ((anim.frameIndex >= 9)
										&& (game.isLinkedSprite(entityId))
										&& (game.hero.experience[1] > 0)
										&& (game.isOnHeroCell(entityId))) {
									game.hero.experience[1] = 0;
									game.hero.nextAction = 7;
									game.applyStateAnimation(game.hero);
								}
								// Reaching the end of the frames counts one loop and wraps to
								// frame 0 before the loop limit is checked.
								if (anim.frameIndex >= frameCount) {
									anim.loopCount = (byte) (anim.loopCount + 1);
									anim.frameIndex = 0;
									// A loop count of -1 means the animation loops forever.
									if (game.animations.loops[key] == -1) {
										anim.loopCount = 0;
									} else if (anim.loopCount >= game.animations.loops[key]) {
										// animation finished: hold on its last frame
										anim.loopCount = game.animations.loops[key];
										// On finishing, the index is held at the last frame (frameCount -
										// 1) instead of wrapping to 0.
										anim.frameIndex = (byte) (frameCount - 1);
										// Finishing the chain animation starts the chain event on
										// this entity.
										if (anim.picId == game.chainAnimId) {
											game.scriptRunner.playEvent(-1, -1, -1, entityId,
													2, game.chainEventId,
													false);
										}
										// A linked sprite is rewound and hidden once its animation
										// finishes.
										if (game.isLinkedSprite(entityId)) {
											anim.loopCount = 0;
											anim.frameIndex = 0;
											game.entities[entityId].visible = false;
										}
									}
									// Checked on every wrap, including endless loops: a dead
									// entity is rewound, hidden and moved by 0, 0.
									if ((entityId != -1)
											&& (game.entities[entityId].dead)) {
										anim.loopCount = 0;
										anim.frameIndex = 0;
										game.entities[entityId].visible = false;
										game.scriptRunner.moveEntity(entityId,
												0, 0, true);
									}
								}
							}
						}
					}
				}
			}
		}
		// Mode 415 scrolls narration or credits text; a new game also advances its intro scene
		// here.
		if (game.mode == 415) {
			if (game.newGame) {
				game.startScene();
				game.hero.updateScript();
			}
			game.hero.playAnimation();
			// After a skip, the scene waits until scrollSpeed exceeds 30 or key 13 is pressed.
			if (game.narrationSkipped) {
				if ((game.scrollSpeed > 30)
						|| (input.isPressed((byte) 13))) {
					// With variables[39] at 1 the flag is cleared and the game returns to the
					// title, switching the current music to nextMusic; otherwise play resumes in
					// mode 401.
					if (game.variables[39] == 1) {
						game.variables[39] = 0;
						game.quitToTitle(true);
						game.currentMusic = game.nextMusic;
						game.midi.play(game.nextMusic, -1);
					} else
						game.mode = 401;
				}
			} else {
				// Key 15 raises the speed up to 10 and key 14 lowers it down to 1, both only while
				// unlocked; with no key the speed drops back to 1, so it must be held to stay
				// high.
				if ((input.isPressed((byte) 15))
						|| (this.input.isHeld((byte) 15))) {
					if ((game.scrollSpeed >= 10) || (game.locked)) {
					} else
						game.scrollSpeed += 1;
				} else if ((input.isPressed((byte) 14))
						|| (input.isHeld((byte) 14))) {
					if ((game.scrollSpeed <= 1) || (game.locked)) {
					} else
						game.scrollSpeed -= 1;
				} else if (input.isPressed((byte) 13)) {
					// In a new game key 13 skips the narration; otherwise it ends the scroll
					// unless locked.
					if (game.newGame) {
						game.skipNarration();
					} else if (!game.locked) {
						if (game.variables[39] == 1) {
							game.variables[39] = 0;
							game.quitToTitle(true);
							game.currentMusic = game.nextMusic;
							game.midi.play(game.nextMusic, -1);
						} else
							game.mode = 401;
						// This assignment leaves fontHeight unchanged.
						game.fontHeight = game.fontHeight;
					}
				} else {
					game.scrollSpeed = 1;
				}
				// Credits end once the last row has scrolled above bubbleY: bubbleTextY + (lineCount -
				// 1) * (fontHeight + lineSpacing).
				if (game.bubbleTextY + (game.lineCount - 1)
						* (game.fontHeight + game.lineSpacing) < game.bubbleY) {
					if (game.variables[39] == 1) {
						game.variables[39] = 0;
						game.quitToTitle(true);
						game.currentMusic = game.nextMusic;
						game.midi.play(game.nextMusic, -1);
					} else {
						game.scrollSpeed = 0;
						// variables[44] is set only when the text finishes scrolling, not when it
						// is ended by key 13.
						game.variables[44] = 1;
						game.mode = 401;
						// A new game's intro scene ends with its narration, read at any speed, as the skip ends it.
						if (game.newGame) {
							game.finishScene();
						}
					}
					game.fontHeight = game.fontHeight;
				}
				// Type 1 text moves only after zoomStep reaches 7; type 0 moves at once.
				if ((game.bubbleType == 1) && (game.zoomStep >= 7)) {
					game.bubbleTextY -= game.scrollSpeed;
				} else if (game.bubbleType == 0) {
					game.bubbleTextY -= game.scrollSpeed;
				}
			}
		} else if (game.inMenu) {
			game.hero.playAnimation();
			// choice -1 means no save result is shown yet. menuIndex 0 saves at slot 0 and sets
			// choice 1 on success or 2 on failure; index 1 just closes.
			if (game.choice == -1) {
				if ((input.isPressed((byte) 18))
						|| (input.isPressed((byte) 12))) {
					if (game.menuIndex == 0) {
						if (game.saveAtSavePoint(0))
							game.choice = 1;
						else
							game.choice = 2;
					} else
						game.inMenu = false;
					game.popupY = -100;
					// A delay of -1 keeps the save-point countdown, which requires a positive
					// delay, from reopening the menu.
					game.saveMenuDelay = -1;
				} else if (input.isPressed((byte) 13)) {
					game.inMenu = false;
					game.popupY = -100;
					game.saveMenuDelay = -1;
				} else if (input.isPressed((byte) 16)) {
					// menuIndex cycles between 0 and 1 in both directions.
					game.menuIndex -= 1;
					if (game.menuIndex < 0)
						game.menuIndex = 1;
				} else if (input.isPressed((byte) 17)) {
					game.menuIndex += 1;
					if (game.menuIndex > 1)
						game.menuIndex = 0;
				}
			} else if (input.isPressed((byte) 18)) {
				game.inMenu = false;
				game.choice = -1;
				game.popupY = -100;
			}
		} else {
			game.hero.playAnimation();
			// selectedId picks the hero's mix animation. When its current unit is one row above
			// the hero's tile in the same column and the hero's stepCount exceeds that unit's item
			// count, the sequence advances; the first check keeps mainStep inside the units array.
			int unitIndex = game.mixAnis[game.hero.selectedId].mainStep;
			int mixId = game.hero.selectedId;
			if ((game.variables[49] == 0)
					&& (unitIndex < game.mixAnis[mixId].units.length)
					&& (game.mixAnis[mixId].units[game.mixAnis[mixId].mainStep].row == game.hero.tileRow - 1)
					&& (game.mixAnis[mixId].units[game.mixAnis[
							mixId].mainStep].col == game.hero.tileCol)) {
				int stepCount = game.hero.stepCount;
				if (stepCount > game.mixAnis[mixId].units[game.mixAnis[mixId].mainStep].items.length) {
					game.hero.advanceSequence();
				}
			}
			// While the load prompt is shown, units keep animating and gameOverTicks counts ticks;
			// map 55 returns to the title after more than 10 ticks, while other maps accept input
			// after more than 3.
			if (game.loadPromptVisible) {
				game.flags[3] = false;
				game.animateUnits();
				game.gameOverTicks += 1;
				if (game.currentMap == 55) {
					if (game.gameOverTicks > 10) {
						game.gameOverTicks = 0;
						game.quitToTitle(true);
						game.currentMusic = game.nextMusic;
						game.midi.play(game.nextMusic, -1);
					}
				} else if (game.gameOverTicks > 3) {
					if (input.isPressed((byte) 13)) {
						game.gameOverTicks = 0;
						game.quitToTitle(true);
						game.currentMusic = game.nextMusic;
						game.midi.play(game.nextMusic, -1);
					} else if (!game.saveNames[0].equals("空存档")) {
						if (input.isPressed((byte) 16)) {
							game.menuIndex -= 1;
							if (game.menuIndex < 0)
								game.menuIndex = 1;
						} else if (input.isPressed((byte) 17)) {
							game.menuIndex += 1;
							if (game.menuIndex > 1)
								game.menuIndex = 0;
						} else if ((input.isPressed((byte) 18))
								|| (input.isPressed((byte) 12))) {
							if (game.menuIndex == 0) {
								// loadedSave is cleared so the following load takes the full
								// branch, and restartRequested is later seen by load to unpause
								// the transition.
								game.reloadSave();
								game.loadedSave = false;
								game.restartRequested = true;
								game.screenTimer = 200;
							} else if (game.menuIndex == 1) {
								game.gameOverTicks = 0;
								game.quitToTitle(true);
								game.currentMusic = game.nextMusic;
								game.midi.play(game.nextMusic, -1);
							}
						}
					}
				}
			} else {
				// key 18 at a save point starts the effect only once, since effectTriggered blocks
				// repeats.
				if ((game.savePointCount > 0)
						&& (input.isPressed((byte) 18))
						&& (!game.effectTriggered)) {
					game.effectTriggered = true;
					// effect is centred on the hero's tile
					int effectX = game.hero.tileCol
							* game.tileWidth + (game.tileWidth >> 1);
					int effectY = game.hero.tileRow
							* game.tileHeight + (game.tileHeight >> 1);
					game.spawnEffect(9, 1, effectX, effectY, 11, 30);
					// After 20 ticks the countdown below opens the save menu at index 0.
					game.saveMenuDelay = 20;
					game.popupY = -100;
					// Returning here skips the scriptRunner, the effects and the frame refresh for
					// this tick.
					return;
				}
				if ((game.effectTriggered) && (!game.inMenu)
						&& (game.saveMenuDelay > 0)) {
					game.saveMenuDelay -= 1;
					if (game.saveMenuDelay == 0) {
						game.inMenu = true;
						game.menuIndex = 0;
					}
				}
				// Scripts advance only in normal play when the load prompt is not shown.
				game.scriptRunner.update();
			}
		}
		updateEffects();
		this.game.refreshFrame();
	}

	/**
	 * The step is added before dividing into tiles, and the result is clamped to the map; x 114
	 * with tileWidth 16 gives column 7, and anything past an edge tests the edge cell.
	 */
	private boolean isWalkable(int x0, int y0, int deltaX, int deltaY) {
		int row0 = (y0 + deltaY) / game.tileHeight;
		int column0 = (x0 + deltaX) / game.tileWidth;
		row0 = Math.min(game.mapRows - 1, Math.max(0, row0));
		column0 = Math.min(game.mapCols - 1, Math.max(0, column0));
		// Only a collisionFlags value of 1 blocks movement.
		return (game.collisionFlags[(row0 * game.mapCols + column0)] != 1);
	}

	/**
	 * Every 30 ticks, while fewer than 16 effects exist and game.chance(600) holds, one effect is
	 * spawned at an edge chosen by zoneType. Each effect then drifts by its offset every step
	 * ticks until it passes the right or bottom limit.
	 */
	private void updateEffects() {
		if (!game.effectsEnabled) {
			return;
		}
		if (game.tick % 30 == 0) {
			if ((game.effects.size() < 16)
					&& (game.chance(600))) {
				int x = 0;
				int y = 0;
				int direction = 0;
				// pick the screen edge the new effect enters from
				switch (game.zoneType) {
				case 0:
					direction = 0;
					break;
				case 1:
				case 2:
				case 3:
					if (game.chance(500))
						direction = 0;
					else
						direction = 1;
					break;
				case 4:
					direction = 1;
					break;
				case 5:
				case 6:
				case 7:
					if (game.chance(500))
						direction = 1;
					else
						direction = 2;
					break;
				case 8:
					direction = 2;
					break;
				case 9:
				case 10:
				case 11:
					if (game.chance(500))
						direction = 2;
					else
						direction = 3;
					break;
				case 12:
					direction = 3;
					break;
				case 13:
				case 14:
				case 15:
					if (game.chance(500))
						direction = 3;
					else
						direction = 0;
					break;
				}
				// Edge 0 places the effect one screen image height above the top, 1 at the right
				// map edge, 2 at the bottom edge, and 3 one image width left of the left edge.
				switch (direction) {
				case 0:
					x = game.randomRange(0, game.mapWidth);
					y = 0 - game.screenImage.getHeight();
					break;
				case 1:
					x = game.mapWidth;
					y = game.randomRange(0, game.mapHeight);
					break;
				case 2:
					x = game.randomRange(0, game.mapWidth);
					y = game.mapHeight;
					break;
				case 3:
					x = 0 - game.screenImage.getWidth();
					y = game.randomRange(0, game.mapHeight);
				}
				Offset effect = new Offset(2, game.zoneType, game.effectVariant,
						x, y, game.chance(700));
				game.effects.addElement(effect);
			}
		}
		for (int i = 0; i < game.effects.size(); i++) {
			Offset effect = (Offset) game.effects.elementAt(i);
			// step is used as a divisor, so every effect needs a nonzero step.
			if ((game.tick % effect.step == 0)) {
				effect.driftX += effect.offsetX;
				effect.driftY += effect.offsetY;
			}
		}
		// Only the right and bottom limits remove effects, each extended by the screen image size.
		for (int i = 0; i < game.effects.size(); i++) {
			Offset effect = (Offset) game.effects.elementAt(i);
			if ((effect.driftX >= game.mapWidth + game.screenImage.getWidth())
					|| (effect.driftY >= game.mapHeight + game.screenImage.getHeight())) {
				game.effects.removeElementAt(i);
				// Stepping back after a removal makes sure the element shifted into slot i is
				// checked too.
				i--;
			}
		}
	}
}
