/*
 * Runs the game's event scripts and drives the scripted parts of every frame. update() is the
 * per-frame entry point: it handles timed waits and the keys that leave free play, runs spawn
 * waves in mode 401, steps scripted camera, hero and entity moves in modes 412 and 414, and then
 * calls tickScripts. tickScripts runs the queued script at queueHead through runScript and, when
 * allowed, scans every channel with checkCondition and queues the ones whose conditions hold.
 * runScript decodes opcodes from a channel's parallel byte, short, int and string streams and
 * calls openDialog, playEvent, moveUnit, spawnUnits and the other helpers. Changes aimed at
 * entities are also stored as MapTrigger records through mergeEvent, and every method reads and
 * writes the one shared GameState.
 */
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;

public final class ScriptRunner
{	
	/**
	 * Gives access to the canvas, for synchronous repaints and for the platformRequest call in
	 * opcode 25.
	 */
	private GameThread gameThread = null;
	
	/**
	 * The shared game state: mode, queue, channels, entities, hero, flags and variables all live
	 * here and are changed in place by every method.
	 */
	private GameState state = null;
	
	/**
	 * Key state. update() and checkCondition query it with isPressed and isDown, and
	 * checkCondition clears it after a key condition has passed.
	 */
	SoundStateReset input = null;
	
	/**
	 * Only opcode 2 sets this, to true. Once it is true, update() no longer puts a hero in action
	 * 6 back into its idle pose when a script interrupts free play.
	 */
	private boolean forcedMove = false;
	
	/**
	 * The constructor creates the transition if the state has none, sets flag 0 and fadeStep 8, and
	 * builds a fresh save menu on every construction.
	 */
	public ScriptRunner(GameThread gameThread, GameState state, SoundStateReset input)
	{
		this.gameThread = gameThread;
		this.state = state;
		this.input = input;
		// The transition is created only when the state has none, so a runner built again over the
		// same state keeps the current fade object and its progress.
		if (this.state.transition == null) {
			this.state.transition = new ScreenTransition(this.state);
		}
		// With flags[0] already true, the first screen-flag record (opcode 20) starts a fade-in
		// even when it does not list index 0. fadeStep is what that record resets to 0 unless it
		// lists index 11.
		this.state.flags[0] = true;
		this.state.fadeStep = 8;
		this.state.saveMenu = new SaveSlotMenu(this.gameThread, this.state, this.input);
	}
	
	/**
	 * Runs queued scripts for one frame and then decides whether new triggers may start. The
	 * channel scan happens only when the queue is empty, or when its head is paused (-3) while the
	 * mode is 401, 403 or 411, so a dialog or wave that is waiting can still let triggers through.
	 * Channels are scanned in array order, and a triggered script that yields or pauses ends the
	 * scan, so at most one blocking script is started per frame.
	 */
	private void tickScripts() {
		int headResult = -2;
		if (this.state.queueCount > 0) {
			// A script that runs to its end returns its own id, which is >= 0, so the next queued
			// script starts in this same call. The loop stops on -1 when the queue has drained, on
			// -2 when a script yields and on -3 when the head is paused.
			while ((headResult = runScript(queuedEntry(this.state.queueHead))) >= 0) {}
		}
		
		// headResult stays -2 when the queue was empty, so this test also covers the case where the first
		// loop never ran.
		if ((this.state.queueCount <= 0) || ((headResult == -3) && ((this.state.mode == 401) || (this.state.mode == 403) || (this.state.mode == 411))))
		{
			boolean scanDone = false;
			for (int i = 0; (!scanDone) && (i < this.state.channels.length); i++)
			{
				boolean triggered;
				if (triggered = checkCondition(this.state.channels[i]))
				{
					// When the head is paused, the triggered script is pushed in front of it
					// (append false) so that it runs before the paused one resumes. Otherwise the
					// queue was empty and the script is appended.
					if (headResult == -3) {
						pushQueued(this.state.channels[i].eventId, false);
					} else {
						pushQueued(this.state.channels[i].eventId, true);
					}
					
					int scriptResult;
					// In both branches the new entry now sits at queueHead: an append into an
					// empty queue lands at the head, and a prepend writes the head slot. This loop
					// therefore starts the triggered script at once and then runs anything queued
					// behind it.
					while ((scriptResult = runScript(queuedEntry(this.state.queueHead))) >= 0) {}
					
					// A result of -1 means the triggered script finished and the queue drained, so
					// the scan goes on to the later channels. A yield or a pause stops the scan.
					if ((scriptResult == -2) || (scriptResult == -3)) {
						scanDone = true;
					}
				}
			}
		}
		// idleCount counts quiet frames in free play and stops at 4. update() treats idleCount > 3
		// as settled free play for keys 12 and 13. For example, four frames in a row with no wait
		// and nothing queued raise it from 0 to 4. Dialogs, waits and scripted moves reset it to
		// 0.
		if ((this.state.mode == 401) && (this.state.waitDuration == 0L) && (this.state.queueCount <= 0) && (this.state.idleCount <= 3)) {
			this.state.idleCount += 1;
		}
	}
	
	/**
	 * Advances one frame. Apart from the flags[6] branch, nothing runs while a fade is active or
	 * flags[4] is set. A pending wait blocks everything until it expires. A press of key 12 or 13
	 * that does not qualify still uses up the frame. Otherwise the mode decides: 401 also handles
	 * spawn waves, 412 and 414 step scripted moves and return, any other mode except 403 and 411
	 * returns at once, and modes 401, 403 and 411 go on to the hero, world and script updates.
	 */
	public final void update()
	{
		// The dialog reveal cursor grows by one every frame while the action queue is active, even
		// during fades. Opcodes 4 and 5 compare it with totalChars to decide whether a press
		// finishes the text or turns the page.
		if (this.state.actionQueue.active) {
			this.state.actionQueue.cursor += 1;
		}
		if ((!this.state.transition.fadeActive) && (!this.state.flags[4]))
		{
			// A timed wait from opcode 21 keeps idleCount at 0 and skips keys, modes and scripts.
			// The frame on which the deadline passes only clears waitDuration, so scripts resume
			// on the following frame.
			if (this.state.waitDuration > 0L)
			{
				this.state.idleCount = 0;
				if (System.currentTimeMillis() >= this.state.waitUntil) {
					this.state.waitDuration = 0L;
					return;
				}
			}
			else if ((this.input.isPressed((byte)12)) && (!this.state.locked) && (!this.state.suspended))
			{
				// Key 12 in quiet free play loads the title. The repaint runs
				// synchronously so that the paused transition is drawn before the music starts.
				if ((this.state.mode == 401) && (this.state.idleCount > 3))
				{
					this.state.midi.stopAll();
					
					this.state.startLoading(100, 25);
					
					this.state.transition.setPaused(true);
					
					this.gameThread.canvas.repaint();
					this.gameThread.canvas.serviceRepaints();
					this.state.setHudVisible(false);
					this.state.resumeFlag = 1;
					
					this.state.currentMusic = this.state.nextMusic;
					this.state.midi.play(this.state.nextMusic, -1);
					
					return;
				}
			}
			else if (this.input.isPressed((byte)13))
			{
				// An open menu is closed first. Only with nothing locked, nothing suspended and
				// settled free play does key 13 request screen 600, which is the same request
				// opcode 14 makes.
				if (this.state.locked)
				{
					this.state.closeMenu();
					
					return;
				}
				if ((!this.state.suspended) && (this.state.mode == 401) && (this.state.idleCount > 3) && (!this.state.locked))
				{
					this.state.nextScreen = 600;
					
					this.state.pendingAction = -2;
					return;
				}
			}
			else
			{
				// startMode stays -1 except in mode 401. After tickScripts it shows whether a
				// script moved the game out of free play during this frame.
				int startMode = -1;
				switch (this.state.mode)
				{
				case 401: 
					startMode = this.state.mode;
					if (this.state.spawning)
					{
						boolean leaderFound = false;
						boolean waveOver = true;
						// The wave state is only re-checked while spawnTimer is 0. A unit with
						// waitTicks -1 is a leader (spawnUnits gives leaders -1 and speed 2), and
						// the wave goes on while any leader is active, whose index is then stored
						// in leaderIndex. With no leader at all, any unit still waiting (waitTicks
						// >= 1) or marked -2 keeps the wave going.
						if (this.state.spawnTimer == 0)
						{
							for (int i = 0; i < this.state.units.length; i++) {
								if (this.state.units[i].waitTicks == -1)
								{
									leaderFound = true;
									if (this.state.units[i].active)
									{
										waveOver = false;
										this.state.leaderIndex = ((byte)i);
										break;
									}
								}
							}
							if (!leaderFound)
							{
								for (int i = 0; i < this.state.units.length; i++) {
									if ((this.state.units[i].waitTicks >= 1) || (this.state.units[i].waitTicks == -2))
									{
										waveOver = false;
										break;
									}
								}
							}
							else if (waveOver) {
								// Leaders exist but none is active, so the wave ends and every
								// unit's hp[1] is set to 0.
								for (int i = 0; i < this.state.units.length; i++) {
									this.state.units[i].hp[1] = 0;
								}
							}
						}
						if (waveOver)
						{
							// Once the wave is over, spawnTimer counts up each frame and wraps
							// from 30 to 0. While it is not 0 the check above is skipped and
							// waveOver stays true, so the rebuild below runs 30 frames after the
							// wave ended.
							this.state.spawnTimer += 1;
							if (this.state.spawnTimer == 30) {
								this.state.spawnTimer = 0;
							}
							if (this.state.spawnTimer == 0)
							{
								// Units for the current map are rebuilt from moveOrders, and the
								// movement bounds are reset to the whole map.
								Vector vector = new Vector();
								// Only orders whose mapId equals currentMap are kept. The new unit
								// array has exactly as many entries as there are matches, which
								// may be 0.
								for (int j = 0; j < this.state.moveOrders.length; j++) {
									if (this.state.moveOrders[j].mapId == this.state.currentMap)
									{
										UnitAgent unit = new UnitAgent(this.state.spriteEnemies[this.state.moveOrders[j].unitType]);
										
										unit.assignOrder(this.state.moveOrders[j], 1, true);
										vector.addElement(unit);
									}
								}
								this.state.units = null;
								this.state.units = new UnitAgent[vector.size()];
								for (int j = 0; j < vector.size(); j++) {
									this.state.units[j] = ((UnitAgent)vector.elementAt(j));
								}
								this.state.boundMinX = 0;
								this.state.boundMinY = 0;
								this.state.boundMaxX = this.state.mapWidth;
								this.state.boundMaxY = this.state.mapHeight;
								// Clearing spawning ends the wave. From then on runScript unpauses
								// any channel it is given while the mode is 401, so the script
								// that issued opcode 9 resumes.
								this.state.spawning = false;
								this.state.idleCount = 0;
							}
						}
					}
					break;
				case 403: 
				case 411: 
					break;
				case 412: 
				case 414: 
					// Each slot j that opcode 3 or 11 filled, with hasTarget[j] still true, is
					// moved toward targetXs[j] and targetYs[j] by at most moveSpeeds[j] pixels per
					// axis each frame. targetKind[j] selects the camera (-2), the hero (-1) or an
					// entity by script id.
					for (int j = 0; j < this.state.unitCount; j++) {
						if (this.state.hasTarget[j])
						{
							if (this.state.units != null) {
								for (int m = 0; m < this.state.units.length; m++) {
									UnitAgent unit = this.state.units[m];
									if ((unit.actionType == 7) && (unit.moveDrops())) {}
								}
							}
							// Scripted movement keeps idleCount at 0, so keys 12 and 13 cannot
							// leave to the title or the menu while it runs.
							this.state.idleCount = 0;
							boolean arrivedX = false;
							boolean arrivedY = false;
							if (this.state.targetKind[j] == -2)
							{
								// The final step is shortened to land exactly on the target. For
								// example, with cameraX 100, a target of 130 and speed 8, the
								// camera moves 8 px per frame until cameraX is 128, then moves 2
								// px.
								if (this.state.targetXs[j] > this.state.cameraX) {
									this.state.shiftView(Math.min(this.state.moveSpeeds[j], this.state.targetXs[j] - this.state.cameraX), 0);
								} else if (this.state.targetXs[j] < this.state.cameraX) {
									this.state.shiftView(-Math.min(this.state.moveSpeeds[j], this.state.cameraX - this.state.targetXs[j]), 0);
								} else {
									arrivedX = true;
								}
								if (this.state.targetYs[j] > this.state.cameraY) {
									this.state.shiftView(0, Math.min(this.state.moveSpeeds[j], this.state.targetYs[j] - this.state.cameraY));
								} else if (this.state.targetYs[j] < this.state.cameraY) {
									this.state.shiftView(0, -Math.min(this.state.moveSpeeds[j], this.state.cameraY - this.state.targetYs[j]));
								} else {
									arrivedY = true;
								}
								// After stepping, the camera is clamped to the movement bounds. A
								// clamp counts as arrival on that axis, so a target outside the
								// bounds still ends the move instead of leaving the slot waiting
								// forever. For example, boundMaxX 480, screenWidth 240 and cameraX
								// 250 clamp to 240.
								int clampedX = Math.max(this.state.boundMinX, Math.min(this.state.boundMaxX - this.state.screenWidth, this.state.cameraX));
								if (this.state.cameraX != clampedX)
								{
									this.state.setViewX(clampedX);
									arrivedX = true;
								}
								int clampedY = Math.max(this.state.boundMinY, Math.min(this.state.boundMaxY - this.state.screenHeight, this.state.cameraY));
								if (this.state.cameraY != clampedY)
								{
									this.state.setViewY(clampedY);
									arrivedY = true;
								}
								if ((arrivedX) && (arrivedY)) {
									this.state.hasTarget[j] = false;
								}
								this.state.refreshLayout();
							}
							else if (this.state.targetKind[j] == -1)
							{
								int dx = 1;
								int dy = 1;
								int stepX = 0;
								int stepY = 0;
								if (this.state.targetXs[j] > this.state.hero.baseX) {
									stepX = Math.min(this.state.moveSpeeds[j], this.state.targetXs[j] - this.state.hero.baseX);
									dx = 1;
								} else if (this.state.targetXs[j] < this.state.hero.baseX) {
									stepX = Math.min(this.state.moveSpeeds[j], this.state.hero.baseX - this.state.targetXs[j]);
									dx = -1;
								} else {
									arrivedX = true;
								}
								// Hero targets are compared with baseY - 30, the same offset
								// opcodes 3 and 11 use when they aim at the hero, so a target
								// taken from the hero's own position counts as already reached on
								// Y.
								if (this.state.targetYs[j] > this.state.hero.baseY - 30) {
									stepY = Math.min(this.state.moveSpeeds[j], this.state.targetYs[j] - (this.state.hero.baseY - 30));
									dy = 1;
								} else if (this.state.targetYs[j] < this.state.hero.baseY - 30) {
									stepY = Math.min(this.state.moveSpeeds[j], this.state.hero.baseY - 30 - this.state.targetYs[j]);
									dy = -1;
								} else {
									arrivedY = true;
								}
								// A slot that is not walking moves along one axis at a time, X
								// first. While X still has distance, the Y step and the Y
								// direction are zeroed. For example, a target 10 px left and 6 px
								// down at speed 4 moves left for three frames and only then moves
								// down.
								if (!this.state.isWalking[j])
								{
									if (stepX != 0)
									{
										stepY = 0;
										dy = 0;
									}
									else if (stepY != 0)
									{
										stepX = 0;
										dx = 0;
									}
								}
								// Facing follows the axis still moving, X first: 4 for negative X
								// and 6 for positive X, then 2 for negative Y and 8 for positive
								// Y.
								if (!arrivedX)
								{
									if (dx < 0) {
										this.state.hero.dir = 4;
									} else {
										this.state.hero.dir = 6;
									}
								}
								else if (!arrivedY) {
									if (dy < 0) {
										this.state.hero.dir = 2;
									} else {
										this.state.hero.dir = 8;
									}
								}
								// With variable 49 at 1, the alternate walk animation for the
								// facing is played through playEvent with action 2, which is
								// stored as 1. Otherwise the normal walk animation is set, and
								// only when variable 43 is 0.
								short walkAnim = -1;
								if (this.state.variables[49] == 1) {
									switch (this.state.hero.dir)
									{
									case 2: 
										walkAnim = this.state.hero.altWalkUp;
										break;
									case 4: 
										walkAnim = this.state.hero.altWalkLeft;
										break;
									case 6: 
										walkAnim = this.state.hero.altWalkRight;
										break;
									case 8: 
										walkAnim = this.state.hero.altWalkDown;
										break;
									default:
										break;
									}
									if (walkAnim >= 0) {
										playEvent(0, 0, -1, -1, 2, walkAnim, false);
									}
								} else {
									short dirAnim;
									if ((this.state.variables[43] == 0) && ((dirAnim = this.state.hero.walkAnims[GameState.directionIndex(this.state.hero.dir)]) >= 0)) {
										this.state.setAnimation(dirAnim, this.state.hero);
									}
								}
								if ((!arrivedX) || (!arrivedY)) {
									// Mode 1 makes moveUnit move the hero relative to its
									// position, by dx * stepX and dy * stepY, and keep it inside
									// the movement bounds. A moveFlags value of 1 recentres the
									// view on the hero.
									moveUnit(this.state.currentMap, -1, this.state.currentMap, dx, dy, 1, stepX, stepY, this.state.moveFlags[j]);
								}
								// On arrival the hero takes the alternate pose for its facing when
								// variable 49 is 1, and idles otherwise.
								if ((arrivedX) && (arrivedY))
								{
									if (this.state.variables[49] == 1)
									{
										System.out.println("\u5c0f\u77f3\u7834\u592933333");
										switch (this.state.hero.dir)
										{
										case 2: 
											playEvent(0, 0, -1, -1, 2, this.state.hero.altStandUp, false);
											break;
										case 4: 
											playEvent(0, 0, -1, -1, 2, this.state.hero.altStandLeft, false);
											break;
										case 6: 
											playEvent(0, 0, -1, -1, 2, this.state.hero.altStandRight, false);
											break;
										case 8: 
											playEvent(0, 0, -1, -1, 2, this.state.hero.altStandDown, false);
											break;
										default:
											break;
										}
									}
									else
									{
										this.state.setAnimation(this.state.hero.idleAnims[GameState.directionIndex(this.state.hero.dir)], this.state.hero);
									}
									this.state.hasTarget[j] = false;
								}
							}
							else
							{
								int dx = 1;
								int dy = 1;
								int stepX = 0;
								int stepY = 0;
								// targetKind holds the script's entity id, which is resolved to an
								// array index again every frame. An entity with that spriteId must
								// exist on the current map.
								int entityIdx = findEntityIndex(this.state.targetKind[j]);
								if (this.state.targetXs[j] > this.state.entities[entityIdx].posX) {
									dx = 1;
									stepX = Math.min(this.state.moveSpeeds[j], this.state.targetXs[j] - this.state.entities[entityIdx].posX);
								} else if (this.state.targetXs[j] < this.state.entities[entityIdx].posX) {
									dx = -1;
									stepX = Math.min(this.state.moveSpeeds[j], this.state.entities[entityIdx].posX - this.state.targetXs[j]);
								} else {
									arrivedX = true;
								}
								if (this.state.targetYs[j] > this.state.entities[entityIdx].posY) {
									dy = 1;
									stepY = Math.min(this.state.moveSpeeds[j], this.state.targetYs[j] - this.state.entities[entityIdx].posY);
								} else if (this.state.targetYs[j] < this.state.entities[entityIdx].posY) {
									dy = -1;
									stepY = Math.min(this.state.moveSpeeds[j], this.state.entities[entityIdx].posY - this.state.targetYs[j]);
								} else {
									arrivedY = true;
								}
								// Same one-axis rule as for the hero, except that the direction of
								// the idle axis is kept. Its step is 0, so it moves nothing.
								if (!this.state.isWalking[j])
								{
									if (stepX != 0) {
										stepY = 0;
									} else if (stepY != 0) {
										stepX = 0;
									}
								}
								if ((!arrivedX) || (!arrivedY)) {
									moveUnit(this.state.currentMap, entityIdx, this.state.currentMap, dx, dy, 1, stepX, stepY, this.state.moveFlags[j]);
								}
								if ((arrivedX) && (arrivedY)) {
									this.state.hasTarget[j] = false;
								}
								this.state.refreshLayout();
							}
						}
					}
					// The mode returns to 401 only when no slot has a target left. Until then
					// update() returns here, so hero, world and script updates are skipped while a
					// scripted move runs.
					for (int j = 0; j < this.state.unitCount; j++) {
						if (this.state.hasTarget[j]) {
							return;
						}
					}
					this.state.mode = 401;
					return;
				default:
					return;
				}
				// Reached only from modes 401, 403 and 411. The hero and the world advance before
				// the scripts, so conditions see this frame's positions.
				this.state.hero.update();
				this.state.refreshWorld();
				tickScripts();
				// The hero's current action is cancelled when a script has taken the game out of
				// free play while the hero was acting (with variable 47 at 0), or when a fade or a
				// wait has just started. Its path is cut back to the first step, followers are
				// cleared and every unit returns to the idle animation for its facing.
				if (((this.state.hero.actionType != 0) && (startMode == 401) && (this.state.mode != startMode) && (this.state.variables[47] == 0)) || (this.state.transition.fadeActive) || (this.state.waitDuration > 0L))
				{
					if ((!this.forcedMove) && (this.state.hero.actionType == 6)) {
						this.state.setAnimation(this.state.hero.idleAnims[GameState.directionIndex(this.state.hero.dir)], this.state.hero);
					}
					this.state.hero.actionType = 0;
					// Rows are removed from the last down to index 1, so exactly one path step
					// remains. For example, four steps lose rows 3, 2 and 1.
					for (int j = this.state.hero.pathSteps.length - 1; j >= 1; j--) {
						this.state.hero.pathSteps = GameState.removeRow(this.state.hero.pathSteps, j);
					}
					this.state.hero.activeUnits.removeAllElements();
					if (this.state.units != null) {
						for (int j = 0; j < this.state.units.length; j++)
						{
							this.state.units[j].activeUnits.removeAllElements();
							this.state.setAnimation(this.state.units[j].idleAnims[GameState.directionIndex(this.state.units[j].dir)], this.state.units[j]);
						}
					}
					this.state.applyLevelUp();
					return;
				}
			}
		}
		else if (this.state.flags[6]) {
			this.state.transition.fadeActive = false;
			this.state.setHudVisible(false);
			this.state.currentMusic = this.state.nextMusic;
			this.state.midi.play(this.state.nextMusic, -1);
			return;
		}
	}
	

	/**
	 * Reads the script id stored at a ring-buffer slot. It returns -1 when no queue exists or the
	 * queue is empty, and runScript answers -1 with -1, which ends every caller's loop.
	 */
	private int queuedEntry(int idx){
		if ((this.state.queue != null) && (this.state.queueCount > 0)) {
			return this.state.queue[idx];
		}
		return -1;
	}
	
	
  /**
   * Builds a wave from the arrays opcode 9 has read. It creates one UnitAgent per entry, each with
   * a MoveOrder on the current map and a timer of 5000. It sets mode 401 and spawning so that
   * update() tracks the wave. All six arrays must hold at least types.length entries, and the
   * previous units are replaced.
   */
  private void spawnUnits(short[] types, byte[] factions, short[] moveXs, short[] moveYs, byte[] moveModes, byte[] waits)
  {
    this.state.mode = 401;
    this.state.spawning = true;
    
    this.state.units = null;
    this.state.units = new UnitAgent[types.length];
    MoveOrder[] orders = new MoveOrder[types.length];
    for (int i = 0; i < orders.length; i++)
    {
      int speed = 1;
      orders[i] = new MoveOrder();
      orders[i].mapId = ((short)this.state.currentMap);
      orders[i].unitType = types[i];
      orders[i].direction = ((short)factions[i]);
      orders[i].targetX = moveXs[i];
      orders[i].targetY = moveYs[i];
      orders[i].index = moveModes[i];
      orders[i].timer = 5000;
      // A wait of 0 is changed to -2 in the caller's array. A wait of -1 marks a leader, which
      // gets speed 2 and is stored in leaderIndex; with several leaders the last one wins. Any
      // other value is kept as the unit's waitTicks.
      if (waits[i] == 0) {
        waits[i] = -2;
      } else if (waits[i] == -1) {
        this.state.leaderIndex = ((byte)i);
        speed = 2;
      }
      this.state.units[i] = new UnitAgent(this.state.spriteEnemies[orders[i].unitType]);
      this.state.units[i].assignOrder(orders[i], speed, true);
      this.state.units[i].waitTicks = waits[i];
      // A -2 unit that already stands inside the view starts inactive. The test allows 24 px on
      // each side, nothing above and 50 px below.
      if ((this.state.units[i].waitTicks == -2) && (this.state.units[i].baseX >= this.state.cameraX - 24) && 
        (this.state.units[i].baseX < this.state.cameraX + this.state.screenWidth + 24) && (this.state.units[i].baseY >= this.state.cameraY) && (this.state.units[i].baseY < this.state.cameraY + this.state.screenHeight + 50)) {
        this.state.units[i].active = false;
      }
    }
  }
	
	/**
	 * Opens a one-entry dialog with anchor mode 2, no choice menu and no portrait, speaker or
	 * placement data. Like every openDialog call, it adds to a dialog that is already queued
	 * instead of replacing it.
	 */
	public final void showDialog(String text)
	{
		StringBuffer[] texts = new StringBuffer[1];
		texts[0] = new StringBuffer(text);
		
		openDialog(2, false, 1, null, null, null, null, null, null, null, null, texts);
	}

  /**
   * Puts the game in mode 403 and appends dialogsCount entries to the action queue's parallel
   * arrays, so that all of them always have the same length. dialogsText must hold dialogsCount
   * entries. A null option array leaves its fields at the defaults, and the lines are laid out
   * again at the end.
   */
  private void openDialog(int anchorMode, boolean OpenChoiceMenu, int dialogsCount, byte[] pictureLocations, short[] pictureIds, short[] dialogsWho, short[] dialogsWhom, short[] pictures_x, short[] speakerHints, byte[] placements, byte[] pictureFlipV, StringBuffer[] dialogsText)
  {
    this.state.mode = 403;
    
    this.state.actionQueue.anchorMode = anchorMode;
    this.state.actionQueue.highlight = OpenChoiceMenu;
    
    int offset = 0;
    // A fresh queue restarts the text reveal at cursor 0. New speaker and position slots default to
    // -1, which means not set. The placements and flips default to 0.
    if ((this.state.actionQueue.segmentParts == null) || (this.state.actionQueue.segmentParts.length <= 0))
    {
      this.state.actionQueue.cursor = 0;
      this.state.actionQueue.segmentParts = new StringBuffer[dialogsCount];
      this.state.actionQueue.portraitTypes = new byte[dialogsCount];
      this.state.actionQueue.portraitIds = new short[dialogsCount];
      this.state.actionQueue.segmentMapIds = new short[dialogsCount];
      this.state.actionQueue.segmentNpcIds = new short[dialogsCount];
      this.state.actionQueue.selectionCodes = new short[dialogsCount];
      this.state.actionQueue.segmentEffects = new short[dialogsCount];
      this.state.actionQueue.segmentPlacements = new byte[dialogsCount];
      this.state.actionQueue.clickable = new byte[dialogsCount];
      GameState.fillShorts(this.state.actionQueue.segmentMapIds, (short)-1);
      GameState.fillShorts(this.state.actionQueue.segmentNpcIds, (short)-1);
      GameState.fillShorts(this.state.actionQueue.selectionCodes, (short)-1);
      GameState.fillShorts(this.state.actionQueue.segmentEffects, (short)-1);
      GameState.fillBytes(this.state.actionQueue.segmentPlacements, (byte)0);
      GameState.fillBytes(this.state.actionQueue.clickable, (byte)0);
    }
    else
    {
      // Existing entries are copied into arrays of length offset + dialogsCount, and the new tail
      // starts at the defaults. For example, 2 queued entries and 3 new ones give length 5, with
      // the new entries at indexes 2 to 4.
      offset = this.state.actionQueue.segmentParts.length;
      StringBuffer[] newTexts = new StringBuffer[offset + dialogsCount];
      byte[] newPictureLocations = new byte[offset + dialogsCount];
      short[] newPictureIds = new short[offset + dialogsCount];
      short[] newDialogsWho = new short[offset + dialogsCount];
      short[] newDialogsWhom = new short[offset + dialogsCount];
      short[] newPictures_x = new short[offset + dialogsCount];
      short[] newSpeakerHints = new short[offset + dialogsCount];
      byte[] newPlacements = new byte[offset + dialogsCount];
      byte[] newPictureFlipV = new byte[offset + dialogsCount];
      GameState.fillShorts(newDialogsWho, (short)-1);
      GameState.fillShorts(newDialogsWhom, (short)-1);
      GameState.fillShorts(newPictures_x, (short)-1);
      GameState.fillShorts(newSpeakerHints, (short)-1);
      GameState.fillBytes(newPlacements, (byte)0);
      GameState.fillBytes(newPictureFlipV, (byte)0);
      for (int i=0; i < offset; i++)
      {
        newTexts[i] = this.state.actionQueue.segmentParts[i];
        newPictureLocations[i] = this.state.actionQueue.portraitTypes[i];
        newPictureIds[i] = this.state.actionQueue.portraitIds[i];
        newDialogsWho[i] = this.state.actionQueue.segmentMapIds[i];
        newDialogsWhom[i] = this.state.actionQueue.segmentNpcIds[i];
        newPictures_x[i] = this.state.actionQueue.selectionCodes[i];
        newSpeakerHints[i] = this.state.actionQueue.segmentEffects[i];
        newPlacements[i] = this.state.actionQueue.segmentPlacements[i];
        newPictureFlipV[i] = this.state.actionQueue.clickable[i];
      }
      this.state.actionQueue.segmentParts = newTexts;
      this.state.actionQueue.portraitTypes = newPictureLocations;
      this.state.actionQueue.portraitIds = newPictureIds;
      this.state.actionQueue.segmentMapIds = newDialogsWho;
      this.state.actionQueue.segmentNpcIds = newDialogsWhom;
      this.state.actionQueue.selectionCodes = newPictures_x;
      this.state.actionQueue.segmentEffects = newSpeakerHints;
      this.state.actionQueue.segmentPlacements = newPlacements;
      this.state.actionQueue.clickable = newPictureFlipV;
    }
    int last = offset + dialogsCount;
    int j = 0;
     
    for (int i=offset; i<last; i++)
    {
      // Portrait type and id are always written, as -1 when not given. The other fields are
      // written only when their array is given, so otherwise they keep -1 or 0.
      if (pictureLocations == null) this.state.actionQueue.portraitTypes[i] = -1; else this.state.actionQueue.portraitTypes[i] = pictureLocations[j];
      if (pictureIds == null) this.state.actionQueue.portraitIds[i] = -1; else this.state.actionQueue.portraitIds[i] = pictureIds[j];
      if (dialogsWho != null) this.state.actionQueue.segmentMapIds[i] = dialogsWho[j];
      if (dialogsWhom != null) this.state.actionQueue.segmentNpcIds[i] = dialogsWhom[j];
      if (pictures_x != null) this.state.actionQueue.selectionCodes[i] = pictures_x[j];
      if (speakerHints != null) this.state.actionQueue.segmentEffects[i] = speakerHints[j];
      if (placements != null) this.state.actionQueue.segmentPlacements[i] = placements[j];
      if (pictureFlipV != null) this.state.actionQueue.clickable[i] = pictureFlipV[j];
      this.state.actionQueue.segmentParts[i] = dialogsText[j];
      j++;
    }
    
    this.state.actionQueue.previousNpcId = -1;
    // Only a fresh queue with its first speaker on this map applies speakerHints[0]: to the hero when
    // whom is -1, otherwise to that entity's hint.
    if ((offset == 0) && (this.state.actionQueue.segmentMapIds[0] == this.state.currentMap)) {
      if (this.state.actionQueue.segmentNpcIds[0] == -1) {
        this.state.hero.faceTarget = this.state.actionQueue.segmentEffects[0];
      } else {
        this.state.entities[this.state.actionQueue.segmentNpcIds[0]].hintAnim = this.state.actionQueue.segmentEffects[0];
      }
    }
    
    this.state.actionQueue.layoutLines();
  }
	
	
	/**
	 * Turns a script entity id into an index in entities by matching spriteId. Negative ids, -1
	 * for the hero and -2 for the camera, come back unchanged. The search starts at index
	 * entityId, wraps to 0 and checks each slot once, so an id that equals its own index is found
	 * in one step, and -1 means no match. Example: with 5 entities and id 3 it checks 3, 4, 0, 1
	 * and 2.
	 */
	private int findEntityIndex(int entityId)
	{
		if (entityId < 0) {
			return entityId;
		}
		int result = -1;
		int idx = entityId;
		for (int i = 0; i < this.state.entities.length; i++, idx++)
		{
			if (idx > this.state.entities.length - 1) {
				idx = 0;
			}
			if (this.state.entities[idx].spriteId == entityId)
			{
				result = idx;
				
				break;
			}
		}
		return result;
	}
	
  /**
   * Runs one queued script until it yields, and its return value drives the loops in
   * tickScripts. It returns -1 when the id is negative (an empty queue), -3 when the channel is
   * paused, -2 when an opcode must wait for a later frame, and the script id itself when the
   * script ran to its end. Callers keep calling while the result is >= 0, so a finished script
   * lets the next queued one start in the same frame.
   */
  private int runScript(int scriptId)
  {
    if (scriptId < 0) {
      return -1;
    }
    // channelIndex maps a script id to its channel. The channel's eventId, not scriptId, selects
    // the eventFlags entry below.
    ChannelState channel = this.state.channels[this.state.channelIndex[scriptId]];
    // A pause set by a dialog ends once the dialog is cleared (mode 403 with no segments). A pause
    // set in any other mode ends once the mode is 401 and no wave is spawning, which covers
    // opcodes 9 and 15.
    if ((this.state.mode == 403) && (this.state.actionQueue.segmentParts == null)) {
      channel.isPaused = false;
    }
    if ((this.state.mode == 401) && (!this.state.spawning)) {
      channel.isPaused = false;
    }
    if (channel.isPaused) {
      return -3;
    }
    int result = scriptId;
    int id = channel.eventId;
    // eventFlags grows on demand to id + 1 entries. Old values are kept and new entries start at
    // 0. Meaning of the values: 0 = never started, 1 = started, 2 = completed. checkCondition
    // depends on these exact values.
    if ((this.state.eventFlags == null) || (id >= this.state.eventFlags.length)) {
      int oldLength = 0;
      if (this.state.eventFlags != null) {
        oldLength = this.state.eventFlags.length;
      }
      byte[] old = new byte[oldLength];
      for (int i = 0; i < oldLength; i++) {
        old[i] = this.state.eventFlags[i];
      }
      this.state.eventFlags = new byte[id + 1];
      for (int i = 0; i < oldLength; i++) {
        this.state.eventFlags[i] = old[i];
      }
      int newLength = this.state.eventFlags.length;
      for (int i = oldLength; i < newLength; i++) {
        this.state.eventFlags[i] = 0;
      }
    }
    // The event is marked as started (1) on every call, resumed runs included, until
    // completeScriptBlock raises it to 2.
    this.state.eventFlags[id] = 1;
    
    if ((id >= 0) && (this.state.channelIndex[id] >= this.state.channelIndex.length))
    {
    }
    

    // Every opcode takes its operands from parallel streams. dataBytes holds bytes (byteCursor),
    // dataShorts holds shorts (shortCursor), dataInts holds ints (intCursor) and dataStrings holds
    // strings (stringCursor). codeCursor indexes the opcode itself. Each case must consume
    // exactly the operands of its record, including fields it ignores. Otherwise every later
    // opcode in the channel reads misaligned data.
    int length = channel.codes.length;
    // The loop stops on a negative result. An opcode that sets result to -2 still gets codeCursor
    // advanced below, so the next call resumes at the following opcode.
    while ((result >= 0) && (channel.codeCursor < length))
    {
      // One opcode per pass. Opcodes 12 and 32, and any value without a case, consume no operands.
      byte opcode = channel.codes[channel.codeCursor];
      switch (opcode)
      {
      // Dialog record. It holds an anchor-mode byte, a choice-menu byte, an entry count short, and
      // then for each entry a picture location, a picture id, a byte saying whether a position
      // block follows, that optional block, and one string.
      case 0: 
      {
        int anchorMode = channel.dataBytes[channel.byteCursor];
        channel.byteCursor++;
        boolean choiceMenu = channel.dataBytes[channel.byteCursor] == 1;
        channel.byteCursor++;
        
        short dialogsCount = channel.dataShorts[channel.shortCursor];
        channel.shortCursor++;
        byte[] pictureLocations = new byte[dialogsCount];
        short[] pictureIds = new short[dialogsCount];
        short[] dialogsWho = new short[dialogsCount];
        short[] dialogsWhom = new short[dialogsCount];
        short[] pictures_x = new short[dialogsCount];
        short[] speakerHints = new short[dialogsCount];
        byte[] placements = new byte[dialogsCount];
        byte[] pictureFlipV = new byte[dialogsCount];
        StringBuffer[] dialogsText = new StringBuffer[dialogsCount];
        for (int i=0; i < dialogsCount; i++)
        {
          pictureLocations[i]=channel.dataBytes[channel.byteCursor];
          pictureIds[i]=channel.dataShorts[channel.shortCursor];
          channel.byteCursor++;
          channel.shortCursor++;
          // The position block is present only when this byte is 1. When it is absent, who, whom,
          // x, hint, placement and flip keep their 0 defaults in these local arrays.
          if (channel.dataBytes[channel.byteCursor++] == 1)
          {
            dialogsWho[i] = channel.dataShorts[channel.shortCursor];
            channel.shortCursor++;
            dialogsWhom[i] = channel.dataShorts[channel.shortCursor];
            channel.shortCursor++;
            // A who map of 0 means the current map, with whom -1 standing for the hero. Otherwise
            // whom is turned from an entity id into an array index.
            if (dialogsWho[i] == 0)
            {
              dialogsWho[i] = ((short)this.state.currentMap);
              dialogsWhom[i] = -1;
            } else {
              dialogsWhom[i] = ((short)findEntityIndex(dialogsWhom[i]));
            }
            pictures_x[i] = channel.dataShorts[channel.shortCursor];
            channel.shortCursor++;
            speakerHints[i] = channel.dataShorts[channel.shortCursor];
            channel.shortCursor++;
            placements[i] = channel.dataBytes[channel.byteCursor++];
            pictureFlipV[i] = channel.dataBytes[channel.byteCursor++];
          }
          dialogsText[i] = new StringBuffer();
          dialogsText[i] = channel.dataStrings[channel.stringCursor];
          channel.stringCursor++;
        }
        openDialog(anchorMode, choiceMenu, dialogsCount, pictureLocations, pictureIds, dialogsWho, dialogsWhom, pictures_x, speakerHints, placements, pictureFlipV, dialogsText);
        // The dialog resets idleCount and pauses the channel. The channel resumes once the dialog
        // has been cleared in mode 403, at the opcode after this one.
        this.state.idleCount = 0;
        channel.isPaused = true;
        result = -2;
        break;
      }
      // Sets an action on an entity. Fields: lock byte, hide byte, who map, who id, action byte,
      // anim short, then one unused byte. A channel started by a note, sound or state trigger
      // replaces the target with the triggering entity on the current map.
      case 1: 
      {
        byte lockFlag = channel.dataBytes[channel.byteCursor];
        channel.byteCursor++;
        byte hideFlag = channel.dataBytes[channel.byteCursor];
        channel.byteCursor++;
        
        int who_map = channel.dataShorts[channel.shortCursor];
        channel.shortCursor++;
        int who_id = channel.dataShorts[channel.shortCursor];
        channel.shortCursor++;
        
        byte action = channel.dataBytes[channel.byteCursor];
        channel.byteCursor++;
        short animId = channel.dataShorts[channel.shortCursor];
        channel.shortCursor++;
        
        channel.byteCursor++;
        
        boolean keepLocal = false;
        
        // Only the first trigger source that is set applies, in the order note, channel, sound,
        // state. A note or sound source replaces the target with the entity recorded on the
        // channel.
        if (channel.activeNote >= 0)
        {
          who_map = this.state.currentMap;
          who_id = channel.activeTrack;
        } else if (channel.activeChannel >= 0)
        {
          // Channels keyed on 767 or 769, and those triggered by a state, pass keepLocal.
          // playEvent then applies the change without recording a MapTrigger.
          if ((channel.activeChannel == 767) || (channel.activeChannel == 769))
          {
            keepLocal = true;
          }
        } else if (channel.activeSound >= 0)
        {
          who_map = this.state.currentMap;
          who_id = channel.activeLoop;
        } else if (channel.stateTrigger >= 0)
        {
          who_map = this.state.currentMap;
          who_id = this.state.pendingSource;
          // The state trigger is used up here: with expectedState back at -1, checkCondition
          // cannot fire this channel again until a new expected state is set.
          this.state.pendingSource = -1;
          this.state.expectedState = -1;
          keepLocal = true;
        }
        playEvent(lockFlag, hideFlag, who_map, who_id, action, animId, keepLocal);
        break;
      }
      // Sets the hero's action. The record holds a lock byte, a hide byte, a skipped short, an
      // action byte, an anim short and a skipped byte. When action and anim match the first unit
      // of one of the hero's four idle animations, the hero only turns to face that way in its
      // idle pose and playEvent is not called.
      case 2: 
      {
        byte lockFlag = channel.dataBytes[channel.byteCursor];
        channel.byteCursor++;
        byte hideFlag = channel.dataBytes[channel.byteCursor];
        channel.byteCursor++;
        
        channel.shortCursor++;
        byte action = channel.dataBytes[channel.byteCursor];
        channel.byteCursor++;
        
        short anim = channel.dataShorts[channel.shortCursor];
        channel.shortCursor++;
        channel.byteCursor++;
        
        boolean needsAction = true;
        // The record stores actions offset by one (playEvent also stores actionId - 1), so 2
        // is subtracted before comparing with the stored unit action.
        if ((action - 2 == this.state.mixAnis[this.state.hero.idleAnims[0]].units[0].type) && (anim == this.state.mixAnis[this.state.hero.idleAnims[0]].units[0].index))
        {
          this.state.hero.dir = 2;
          this.state.setAnimation(this.state.hero.idleAnims[0], this.state.hero);
          needsAction = false;
          this.state.hero.lastTarget = -1;
        }
        else if ((action - 2 == this.state.mixAnis[this.state.hero.idleAnims[1]].units[0].type) && (anim == this.state.mixAnis[this.state.hero.idleAnims[1]].units[0].index))
        {
          this.state.hero.dir = 8;
          this.state.setAnimation(this.state.hero.idleAnims[1], this.state.hero);
          needsAction = false;
          this.state.hero.lastTarget = -1;
        }
        else if ((action - 2 == this.state.mixAnis[this.state.hero.idleAnims[2]].units[0].type) && (anim == this.state.mixAnis[this.state.hero.idleAnims[2]].units[0].index))
        {
          this.state.hero.dir = 4;
          this.state.setAnimation(this.state.hero.idleAnims[2], this.state.hero);
          needsAction = false;
          this.state.hero.lastTarget = -1;
        }
        // This fourth test is a separate if, so a match here overrides an earlier one and sets
        // facing 6.
        if ((action - 2 == this.state.mixAnis[this.state.hero.idleAnims[3]].units[0].type) && (anim == this.state.mixAnis[this.state.hero.idleAnims[3]].units[0].index))
        {
          this.state.hero.dir = 6;
          this.state.setAnimation(this.state.hero.idleAnims[3], this.state.hero);
          needsAction = false;
          this.state.hero.lastTarget = -1;
        }
        this.forcedMove = true;
        if (needsAction) {
          playEvent(lockFlag, hideFlag, -1, -1, action, anim, false);
        }
        break;
      }
      // Movement record for unitCount slots, at most as many as the targetKind, targetXs and
      // related arrays hold. Per slot: who map, who id, goto map, goto entity, move type, speed,
      // offset x/y bytes, A* byte, target x/y, one unused short, centre flag. Move type 0 is an
      // instant move. Types 1 and 2 store a per-slot target that update() approaches each tick in
      // mode 412.
      case 3: 
      {
        this.state.unitCount = channel.dataBytes[channel.byteCursor];
        channel.byteCursor++;
        
        for (int i = 0; i < this.state.unitCount; i++)
        {
          short who_map = channel.dataShorts[channel.shortCursor];
          channel.shortCursor++;
          
          short who_id = channel.dataShorts[channel.shortCursor];
          channel.shortCursor++;
          
          short gotoMap = channel.dataShorts[channel.shortCursor];
          channel.shortCursor++;
          
          short gotoEntity = channel.dataShorts[channel.shortCursor];
          channel.shortCursor++;
          
          byte moveType = channel.dataBytes[channel.byteCursor];
          channel.byteCursor++;
          
          short speed = channel.dataShorts[channel.shortCursor];
          channel.shortCursor++;
          
          byte offsetX = channel.dataBytes[channel.byteCursor];
          channel.byteCursor++;
          
          byte offsetY = channel.dataBytes[channel.byteCursor];
          channel.byteCursor++;
          
          byte useAstar = channel.dataBytes[channel.byteCursor];
          channel.byteCursor++;
          
          int targetX = channel.dataShorts[channel.shortCursor];
          channel.shortCursor++;
          
          int targetY = channel.dataShorts[channel.shortCursor];
          channel.shortCursor++;
          
          channel.shortCursor++;
          
          byte centerFlag = channel.dataBytes[channel.byteCursor++];
          
          byte slot = (byte)i;
          
          boolean wait = false;
          boolean viewFlag = false;
          command:
          {
            if (moveType == 0)
            {
              boolean moveHere = false;
              boolean mapChange = false;
              // A goto map that is not the current map, 0 or -1 means a map change. Otherwise a
              // target on another map is only recorded, and a target on this map is moved now.
              if ((this.state.currentMap != gotoMap) && (gotoMap != 0) && (gotoMap != -1))
              {
                this.state.skipNext = true;
                mapChange = true;
              }
              else if ((who_id != -1) && (this.state.currentMap != who_map))
              {
                moveHere = false;
              }
              else
              {
                moveHere = true;
              }
              // Map 0 with id -2 addresses the camera rather than an entity.
              if ((who_map == 0) && (who_id == -2)) {
                viewFlag = true;
              }
              // Positions are resolved unless this is a map change without a goto entity. The
              // order is the goto entity's position, then the hero when both goto fields are -1,
              // then an offset from the hero or the entity scaled by the offset bytes. Example:
              // hero baseX 100, targetX 16 and offsetX -1 give x 84. The offsets and the A* byte
              // are then zeroed, so moveUnit places the target absolutely.
              if ((!mapChange) || (gotoEntity > -1))
              {
                if (gotoEntity >= 0)
                {
                  int entity = findEntityIndex(gotoEntity);
                  targetX = this.state.entities[entity].posX;
                  targetY = this.state.entities[entity].posY;
                }
                else if ((gotoMap == -1) && (gotoEntity == -1))
                {
                  targetX = this.state.hero.baseX;
                  targetY = this.state.hero.baseY - 30;
                }
                else if (who_id != -2)
                {
                  if (who_id == -1)
                  {
                    if ((offsetX != 0) || (offsetY != 0))
                    {
                      targetX = this.state.hero.baseX + targetX * offsetX;
                      targetY = this.state.hero.baseY - 30 + targetY * offsetY;
                    }
                  }
                  else if ((this.state.currentMap == who_map) && ((offsetX != 0) || (offsetY != 0)))
                  {
                    int entity = findEntityIndex(who_id);
                    targetX = this.state.entities[entity].posX + targetX * offsetX;
                    targetY = this.state.entities[entity].posY + targetY * offsetY;
                  }
                }
                offsetX = 0;
                offsetY = 0;
                useAstar = 0;
              }
              if (viewFlag) {
                this.state.centerView(false, targetX, targetY);
              } else if ((!mapChange) && (!moveHere))
              {
                if (this.state.currentMap != who_map)
                {
                  MapTrigger event = new MapTrigger();
                  event.mapId = who_map;
                  event.target = who_id;
                  event.isMove = true;
                  event.destMap = gotoMap;
                  event.posX = ((short)targetX);
                  event.posY = ((short)targetY);
                  
                  mergeEvent(event);
                }
              }
              else
              {
                // A who map of 0 stands for the current map when the move is applied.
                int mapId = who_map;
                if (who_map == 0) {
                  mapId = this.state.currentMap;
                }
                moveUnit(mapId, who_id, gotoMap, offsetX, offsetY, useAstar, targetX, targetY, centerFlag);
              }
              
              // The map change runs through mode 413: music stops, nextMap holds the
              // destination map, and the script yields until the new map is in place. A hero
              // caught in action 2, 3 or 8 is reset first.
              if ((mapChange) && (this.state.dialogTarget != null))
              {
                if ((this.state.hero.actionType == 2) || (this.state.hero.actionType == 3) || (this.state.hero.actionType == 8))
                {
                  this.state.hero.nextAction = 0;
                  this.state.applyStateAnimation(this.state.hero);
                }
                this.state.dialogName = "null";
                this.state.mode = 413;
                this.state.midi.stopAll();
                this.state.startLoading(100, 75);
                
                this.state.nextMap = gotoMap;
                this.state.skipNext = false;
                wait = true;
              }
            }
            else if (moveType == 1)
            {
              // Type 1 sets an approach target that update() steps toward in mode 412. targetKind
              // is -2 for the camera, -1 for the hero and the entity id otherwise, and isWalking
              // false makes the move go along one axis at a time.
              if ((who_map == 0) && (who_id == -2))
              {
                viewFlag = true;
              }
              if ((who_map == 0) && (who_id == -2))
              {
                this.state.targetKind[slot] = -2;
              }
              else if (who_id == -1)
              {
                this.state.targetKind[slot] = -1;
              }
              else
              {
                this.state.targetKind[slot] = who_id;
              }
              this.state.isWalking[slot] = false;
              if (gotoEntity >= 0)
              {
                int entity = findEntityIndex(gotoEntity);
                this.state.targetXs[slot] = this.state.entities[entity].posX;
                this.state.targetYs[slot] = this.state.entities[entity].posY;
              }
              else if ((gotoMap == -1) && (gotoEntity == -1))
              {
                this.state.targetXs[slot] = this.state.hero.baseX;
                this.state.targetYs[slot] = (this.state.hero.baseY - 30);
              }
              else
              {
                this.state.targetXs[slot] = targetX;
                this.state.targetYs[slot] = targetY;
                // Camera offsets are measured from the centre of the view. Example: cameraX 200,
                // screenWidth 240, targetX 10 and offsetX 2 give 340, and the viewFlag step below
                // subtracts 120, leaving a camera x of 220.
                if (this.state.targetKind[slot] == -2)
                {
                  if ((offsetX != 0) || (offsetY != 0))
                  {
                    this.state.targetXs[slot] = (this.state.cameraX + targetX * offsetX + (this.state.screenWidth >> 1));
                    this.state.targetYs[slot] = (this.state.cameraY + targetY * offsetY + (this.state.screenHeight >> 1));
                  }
                }
                else if (this.state.targetKind[slot] == -1)
                {
                  if ((offsetX != 0) || (offsetY != 0))
                  {
                    this.state.targetXs[slot] = (this.state.hero.baseX + targetX * offsetX);
                    this.state.targetYs[slot] = (this.state.hero.baseY - 30 + targetY * offsetY);
                  }
                }
                else if ((offsetX != 0) || (offsetY != 0))
                {
                  int entity = findEntityIndex(this.state.targetKind[slot]);
                  this.state.targetXs[slot] = (this.state.entities[entity].posX + targetX * offsetX);
                  this.state.targetYs[slot] = (this.state.entities[entity].posY + targetY * offsetY);
                }
              }
              // Camera targets are stored as the top-left corner of the view, so half the screen
              // is subtracted from a centre point.
              if (viewFlag)
              {
                this.state.targetXs[slot] -= (this.state.screenWidth >> 1);
                this.state.targetYs[slot] -= (this.state.screenHeight >> 1);
              }
              this.state.moveSpeeds[slot] = speed;
              this.state.hasTarget[slot] = true;
              this.state.moveFlags[slot] = centerFlag;
              // Mode 412 makes update() step every slot and skip tickScripts. The channel itself
              // is not paused, so once update() returns to 401 the head script resumes with the
              // next opcode.
              this.state.mode = 412;
              wait = true;
            }
            else if (moveType == 2)
            {
              if ((who_map == 0) && (who_id == -2))
              {
                viewFlag = true;
              }
              if ((who_map == 0) && (who_id == -2))
              {
                this.state.targetKind[slot] = -2;
              }
              else
              {
                this.state.targetKind[slot] = who_id;
              }
              // Type 2 walks on both axes at once (isWalking true). Unless gotoEntity is -2, the
              // stored target is targetX * offsetX and targetY * offsetY, not a point relative to
              // any position. For example, targetX 20 with offsetX -1 stores -20.
              this.state.isWalking[slot] = true;
              if (gotoEntity != -2)
              {
                // a relative move needs both a map and an entity reference
                if ((gotoMap == -1) || (gotoEntity == -1))
                {
                  // With gotoMap or gotoEntity at -1 the whole command is skipped: no target is
                  // stored and this slot does not make the script yield.
                  break command;
                }
                targetX *= offsetX;
                targetY *= offsetY;
              }
              this.state.targetXs[slot] = targetX;
              this.state.targetYs[slot] = targetY;
              if (viewFlag)
              {
                this.state.targetXs[slot] -= (this.state.screenWidth >> 1);
                this.state.targetYs[slot] -= (this.state.screenHeight >> 1);
              }
              this.state.moveSpeeds[slot] = speed;
              this.state.hasTarget[slot] = true;
              this.state.moveFlags[slot] = centerFlag;
              this.state.mode = 412;
              wait = true;
            }
          }
          // One waiting slot is enough to make the whole record yield, and the yield takes effect
          // only after every slot has been read, so the cursors stay aligned.
          if (wait) {
            result = -2;
          }
        }
        break;
      }
      // Opcodes 4 and 5 advance the dialog. The first press finishes a text still being revealed
      // (cursor set to totalChars). Only a press on a fully shown text moves requestedPage
      // and advances to the next entry.
      case 4: 
        if (this.state.actionQueue.game.mode == 403)
        {
          if (this.state.actionQueue.cursor < this.state.actionQueue.totalChars) {
            this.state.actionQueue.cursor = this.state.actionQueue.totalChars;
          }
          else
          {
            this.state.actionQueue.requestedPage -= 1;
            this.state.actionQueue.cursor = 0;
            this.state.actionQueue.layoutLines();
          }
        }
        break;
      case 5: 
        if (this.state.actionQueue.game.mode == 403)
        {
          if (this.state.actionQueue.cursor < this.state.actionQueue.totalChars) {
            this.state.actionQueue.cursor = this.state.actionQueue.totalChars;
          }
          else
          {
            this.state.actionQueue.requestedPage += 1;
            this.state.actionQueue.cursor = 0;
            this.state.actionQueue.layoutLines();
          }
        }
        
        this.state.timeScale = -100;
        break;
      case 6: 
        this.state.actionQueue.selectNext();
        break;
      case 7: 
        this.state.actionQueue.selectPrevious();
        break;
      case 8: 
        // The script chosen in the menu is queued behind the current one, and this script yields
        // so that the queue can move on.
        pushQueued(this.state.actionQueue.takeSelection(), true);
        
        result = -2;
        break;

      // Spawn-wave record: four shorts for the movement bounds, a unit count byte, and per unit
      // type, direction, x, y, mode and wait. The fade-in is started and the channel is paused until
      // update() finishes the wave and returns to 401.
      case 9: 
      {
        this.state.boundMinX = channel.dataShorts[(channel.shortCursor++)];
        this.state.boundMinY = channel.dataShorts[(channel.shortCursor++)];
        this.state.boundMaxX = channel.dataShorts[(channel.shortCursor++)];
        this.state.boundMaxY = channel.dataShorts[(channel.shortCursor++)];
        
        byte numUnits = channel.dataBytes[(channel.byteCursor++)];
        
        short[] types = new short[numUnits];
        byte[] factions = new byte[numUnits];
        short[] moveXs = new short[numUnits];
        short[] moveYs = new short[numUnits];
        byte[] moveModes = new byte[numUnits];
        byte[] waits = new byte[numUnits];
        for (int i = 0; i < numUnits; i++)
        {
          types[i] = channel.dataShorts[(channel.shortCursor++)];
          factions[i] = channel.dataBytes[(channel.byteCursor++)];
          moveXs[i] = channel.dataShorts[(channel.shortCursor++)];
          moveYs[i] = channel.dataShorts[(channel.shortCursor++)];
          moveModes[i] = channel.dataBytes[(channel.byteCursor++)];
          waits[i] = channel.dataBytes[(channel.byteCursor++)];
        }
        spawnUnits(types, factions, moveXs, moveYs, moveModes, waits);
        channel.isPaused = true;
        // idleCount 4 is already above the settled threshold of 3, so update() allows the key 12
        // and 13 actions during the wave straight away.
        this.state.idleCount = 4;
        
        this.state.transition.startFadeIn();
        this.state.transition.fadeActive = true;
        
        result = -2;
        break;
      }
      // Records with 10, 17, 18, 19, 24, 26, 27 and 28 are only skipped. Their cursors still have
      // to advance so that the following opcodes stay aligned.
      case 10:
      {
        short count = channel.dataShorts[channel.shortCursor];
        channel.shortCursor++;
        // Each item is one byte and one short, and both are skipped.
        for (int idx = 0; idx < count; idx++)
        {
          channel.byteCursor++;
          channel.shortCursor++;
        }
        break;
      }
      // Pans the camera back so the hero is centred, using one camera slot at speed 6 on both axes
      // in mode 414, which update() treats like 412. Example: hero at 300, 200 on a 240 by 320
      // screen gives a target of 180, 10.
      case 11: 
        result = -2;
        
        this.state.unitCount = 1;
        this.state.targetKind[0] = -2;
        this.state.isWalking[0] = true;
        this.state.targetXs[0] = (this.state.hero.baseX - (this.state.screenWidth >> 1));
        this.state.targetYs[0] = (this.state.hero.baseY - 30 - (this.state.screenHeight >> 1));
        this.state.moveSpeeds[0] = 6;
        this.state.hasTarget[0] = true;
        this.state.mode = 414;
        break;
      // Reads a list of animation ids, requests a screen change with pendingAction -2 and repaints
      // synchronously before loading. The ids are registered with the loader first, and then mixed
      // animations, colour animations and picture frames are loaded, in that order, before the
      // next opcode runs.
      case 13: 
      {
        short idCount = channel.dataShorts[channel.shortCursor];
        this.state.pendingIds = new int[idCount];
        channel.shortCursor++;
        for (int idx=0; idx<idCount; idx++) {
          this.state.pendingIds[idx] = channel.dataShorts[channel.shortCursor];
          channel.shortCursor++;
        }  
        this.state.pendingAction = -2;
        this.gameThread.canvas.repaint();
        this.gameThread.canvas.serviceRepaints();
        MapLoader loader = new MapLoader(this.state);
        int len = this.state.pendingIds.length;
        for (int i = 0; i < len; i++) {
          // An id of 0 in pendingIds marks an empty slot and is not loaded.
          if (this.state.pendingIds[i] != 0) {
            loader.requireAnimation(this.state.pendingIds[i]);
          }
        }
        loader.loadMixAnimations();
        loader.prepareColorAni();
        loader.loadPicFrames();
        break;
      }
      case 14: 
        this.state.nextScreen = 600;
        this.state.pendingAction = -2;
        break;
      // Branch record. A branch is forced when too few branches remain for the required count to
      // be reached otherwise: remaining <= logicRule - k. Example: logicRule 2 with 4 branches and
      // none taken yet forces the last two. When the first chance roll passes at once, each
      // branch also qualifies through its own chance roll.
      case 15: 
      {
        // A leading byte is skipped before the two counter ids. logicRule is read from one byte,
        // and the byte after it is skipped too.
        channel.byteCursor++;
        int leftCounterId = channel.dataInts[channel.intCursor];channel.intCursor++;
        int rightCounterId = channel.dataInts[channel.intCursor];channel.intCursor++;
        
        int logicRule = channel.dataBytes[channel.byteCursor++];channel.byteCursor++;
        
        short branch_count = channel.dataShorts[channel.shortCursor++];
        boolean logicRuleFullfilledAtOnce = this.state.rollChance(leftCounterId, rightCounterId);
        
        int k = 0;
        for (int idx = 0; idx < branch_count; idx++)
        {
          byte operator = channel.dataBytes[channel.byteCursor++];
          
          channel.shortCursor++;
          int optionLtCounterId = channel.dataInts[channel.intCursor];channel.intCursor++;
          int optionRtCounterId = channel.dataInts[channel.intCursor];channel.intCursor++;
          
          boolean optionMeet = (logicRule - k > 0) && (branch_count - idx <= logicRule - k);
          if ((optionMeet) || (logicRuleFullfilledAtOnce))
          {
            boolean optionState = this.state.rollChance(optionRtCounterId, 1000000);
            if ((optionMeet) || (optionState))
            {
              k++;
              if (operator == 1) {
                Math.max(1, this.state.statValue(optionLtCounterId));
              }
            }
          }
        }
        // The branch record always pauses its channel and yields. In free play with no wave, the
        // next runScript call unpauses the channel and goes on with the next opcode.
        channel.isPaused = true;
        result = -2;
        break;
      }
      case 16: 
      {
        // Each effect sets a state counter only when its rule chance passes rollChance with
        // 1000 as the second argument.
        short effectCount = channel.dataShorts[channel.shortCursor];
        channel.shortCursor++;
        for (int idx = 0; idx < effectCount; idx++)
        {
          short effect_id = channel.dataShorts[channel.shortCursor];
          channel.shortCursor++;
          
          int effect_value = channel.dataInts[channel.intCursor];
          channel.intCursor++;
          
          short effect_logicRule = channel.dataShorts[channel.shortCursor];
          channel.shortCursor++;
          
          boolean effect_pass = this.state.rollChance(effect_logicRule, 1000);
          if (effect_pass) {
            this.state.setCounter(effect_id, effect_value);
          }
        }
        break;
      }
      // Skipped record: one byte and one string.
      case 17: 
        channel.byteCursor++;
        channel.stringCursor++;
        break;
      // Skipped record: two shorts and a flag byte; when the flag is 1, seven more shorts follow
      // and are read too.
      case 18: 
      {
        channel.shortCursor += 1;
        channel.shortCursor += 1;
        byte blockFlag = channel.dataBytes[channel.byteCursor];
        channel.byteCursor++;
        boolean hasBlock = blockFlag == 1;
        int[] blockValues = new int[7];
        if (hasBlock) {
          for (int idx = 0; idx < blockValues.length; idx++)
          {
            blockValues[idx] = channel.dataShorts[channel.shortCursor];
            channel.shortCursor++;
          }
        }
        break;
      }
      // Skipped record: one short and one byte.
      case 19: 
        channel.shortCursor += 1;
        channel.byteCursor++;
        break;
      // Screen-flag record: a count and then flag indices. Index 11 clears flag 3 and suppresses
      // the fadeStep reset. Any other index sets that flag. Indices 0, 1, 4, 6, 8, 12 and 13 need a
      // fade, so the script yields while it runs.
      case 20: 
      {
        short flagCount = channel.dataShorts[channel.shortCursor];
        channel.shortCursor += 1;
        boolean needsFade = false;
        boolean resetFadeStep = true;
        for (int idx = 0; idx < flagCount; idx++)
        {
          short flagIndex = channel.dataShorts[channel.shortCursor];
          if ((flagIndex == 0) || (flagIndex == 1) || (flagIndex == 12) || (flagIndex == 13) || (flagIndex == 6) || (flagIndex == 4) || (flagIndex == 8))
          {
            needsFade = true;
          }
          if (flagIndex == 11)
          {
            resetFadeStep = false;
            this.state.flags[3] = false;
          }
          else
          {
            // Every listed index other than 11 must lie within flags. Flags set here stay set
            // across records; only the rules below clear them.
            this.state.flags[flagIndex] = true;
          }
          channel.shortCursor += 1;
        }
        if (resetFadeStep) {
          this.state.fadeStep = 0;
        }
        if (this.state.flags[0]) {
          this.state.transition.startFadeIn();
        }
        // flags[1] clears flag 0 and sets flag 1 on the transition's game, and restarts its
        // fadeStep at 0.
        if (this.state.flags[1])
        {
          ScreenTransition transition = this.state.transition;
          
          transition.game.flags[0] = false;
          transition.game.flags[1] = true;
          transition.game.fadeStep = 0;
        }
        // Exclusion rules, applied in this order: flag 13 wins over 12, flag 7 clears 4 and 8,
        // flag 4 wins over 8, and either of them resets moveCount. Flag 14 starts particles.
        if (this.state.flags[13]) {
          this.state.flags[12] = false;
        } else if (this.state.flags[12]) {
          this.state.flags[13] = false;
        }
        if (this.state.flags[7])
        {
          this.state.flags[4] = false;
          this.state.flags[8] = false;
        }
        if (this.state.flags[4])
        {
          this.state.flags[8] = false;
          this.state.moveCount = 0;
        }
        else if (this.state.flags[8])
        {
          this.state.flags[4] = false;
          this.state.moveCount = 0;
        }
        if (this.state.flags[14])
        {
          this.state.initParticles();
        }
        else if (this.state.flags[15])
        {
          this.state.flags[14] = false;
        }
        if (needsFade)
        {
          this.state.transition.fadeActive = true;
          result = -2;
        }
        else
        {
          this.state.transition.fadeActive = false;
        }
        break;
      }
      // Timed wait: the short is the time in milliseconds. update() clears waitDuration once
      // currentTimeMillis reaches waitUntil. For example, 1500 holds scripts for about one and a
      // half seconds.
      case 21: 
        this.state.waitDuration = channel.dataShorts[channel.shortCursor];
        this.state.waitUntil = (System.currentTimeMillis() + this.state.waitDuration);
        channel.shortCursor++;
        result = -2;
        break;
      // Opcodes 22 and 23 both request screen 900. Only the flag they set, wFlag or xFlag, tells
      // them apart.
      case 22: 
        this.state.nextScreen = 900;
        this.state.wFlag = true;
        break;
      case 23: 
        this.state.nextScreen = 900;
        this.state.xFlag = true;
        break;
      // Skipped records: 24 and 28 skip two shorts, 26 and 27 skip one.
      case 24: 
        channel.shortCursor += 1;
        channel.shortCursor += 1;
        break;
      // Hands the string to the MIDlet's platformRequest. A ConnectionNotFoundException is printed
      // and the script goes on, and the string cursor advances either way.
      case 25: 
      {
        StringBuffer url = channel.dataStrings[channel.stringCursor];
        try
        {
          this.gameThread.canvas.midlet.platformRequest(url.toString());
        }
        catch (ConnectionNotFoundException e)
        {
          e.printStackTrace();
        }
        channel.stringCursor += 1;
        break;
      }
      case 26: 
        channel.shortCursor++;
        break;
      case 27: 
        channel.shortCursor++;
        break;
      case 28: 
        channel.shortCursor++;
        channel.shortCursor++;
        break;
      case 29: 
      {
        // Speech-bubble record: int bubble id, centring byte, normal byte, and then width, height and
        // kind only when normal is 1.
        short width = 0;
        short height = 0;
        byte kind = 0;
        int bubbleId = channel.dataInts[(channel.intCursor++)];
        byte centerText = channel.dataBytes[(channel.byteCursor++)];
        byte normal = channel.dataBytes[(channel.byteCursor++)];
        if (normal == 1)
        {
          width = channel.dataShorts[(channel.shortCursor++)];
          height = channel.dataShorts[(channel.shortCursor++)];
          kind = channel.dataBytes[(channel.byteCursor++)];
        }
        // The string is always consumed, whatever the normal byte says.
        showSpeechBubble(bubbleId, centerText, normal, width, height, kind, channel.dataStrings[channel.stringCursor++]);
        break;
      }
      // Hint-animation record: a mode byte, a map short, an id short and a hint short.
      case 30: 
      {
        byte mode = channel.dataBytes[(channel.byteCursor++)];
        short who_map = channel.dataShorts[(channel.shortCursor++)];
        short who_id = channel.dataShorts[(channel.shortCursor++)];
        short hintAnim = channel.dataShorts[(channel.shortCursor++)];
        // An entity on the current map, or one with a negative map, is addressed by resolved
        // array index. Otherwise the raw id is kept for the pending trigger.
        if ((who_map < 0) || (who_map == this.state.currentMap))
        {
          who_id = (short)findEntityIndex(who_id);
        }
        // Mode 1 sets the hero's faceTarget instead. A hintAnim equal to lastSlot clears it to -1.
        if (mode == 1)
        {
          this.state.hero.faceTarget = hintAnim;
          if (hintAnim == this.state.lastSlot) {
            this.state.hero.faceTarget = -1;
          }
          break;
        }
        // On the current map the hint is applied at once. The MapTrigger records it for any map,
        // together with the entity's visibility, unless the id equals playerSide.
        if (who_map == this.state.currentMap) {
          this.state.entities[who_id].hintAnim = hintAnim;
        }
        MapTrigger event = new MapTrigger();
        event.mapId = who_map;
        event.target = who_id;
        event.hintAnim = hintAnim;
        if (who_map == this.state.currentMap) {
          event.visible = this.state.entities[who_id].visible;
        }
        if (who_id != this.state.playerSide) {
          mergeEvent(event);
        }
        break;
      }
      // Cinema record: an enabled byte. When it is 1, x, y, w and h shorts and an int timer
      // follow. Otherwise nothing more is read and all six values are reset.
      case 31: 
      {
        byte enabled = channel.dataBytes[(channel.byteCursor++)];
        if (enabled == 1)
        {
          this.state.cinemaOn = true;
          this.state.cinemaX = channel.dataShorts[(channel.shortCursor++)];
          this.state.cinemaY = channel.dataShorts[(channel.shortCursor++)];
          this.state.cinemaW = channel.dataShorts[(channel.shortCursor++)];
          this.state.cinemaH = channel.dataShorts[(channel.shortCursor++)];
          this.state.cinemaTimer = channel.dataInts[(channel.intCursor++)];
          break;
        }
        this.state.cinemaOn = false;
        this.state.cinemaX = 0;
        this.state.cinemaY = 0;
        this.state.cinemaW = 0;
        this.state.cinemaH = 0;
        this.state.cinemaTimer = 0;
        break;
      }
      // Replaces an entity's type (sprite definition). A replacement that turns an entity on the
      // current map into unitTypes[0] is not recorded as a pending trigger.
      case 33: 
      {
        short who_map = channel.dataShorts[(channel.shortCursor++)];
        short who_id = channel.dataShorts[(channel.shortCursor++)];
        short typeId = channel.dataShorts[(channel.shortCursor++)];
        if ((who_map < 0) || (who_map == this.state.currentMap))
        {
          who_id = (short)findEntityIndex(who_id);
        }
        if (who_map == this.state.currentMap) {
          replaceEntityType(who_id, typeId);
        }
        if ((who_map == this.state.currentMap) && (this.state.entities[who_id].animation.typeId == this.state.unitTypes[0])) {
          break;
        }
        MapTrigger event = new MapTrigger();
        event.mapId = who_map;
        event.target = who_id;
        // picKind and picId of -1 in a non-move trigger overwrite any action recorded earlier for
        // the same target in mergeEvent.
        event.defId = typeId;
        event.picKind = -1;
        event.picId = -1;
        if (who_map == this.state.currentMap) {
          event.visible = this.state.entities[who_id].visible;
        }
        if (who_id != this.state.playerSide) {
          mergeEvent(event);
        }
        break;
      }
      // Variable record: var id short, mode byte, int value. Mode 0 subtracts, 1 sets and 2 adds.
      // Some variable ids trigger side effects and are reset to 0 after use.
      case 34:
      {
        short var_id = channel.dataShorts[(channel.shortCursor++)];
        byte effect_mode = channel.dataBytes[(channel.byteCursor++)];
        int effect_value = channel.dataInts[(channel.intCursor++)];
        if (effect_mode == 0)
        {
          // Example for variable 46 in mode 0: with upgradeTimes 5 and a remaining variable value
          // of 2, upgradeTimes becomes 3, never below 1. Hp and mp are then set from it and the
          // variable is cleared.
          this.state.variables[var_id] -= effect_value;
          if ((var_id == 46) && (this.state.variables[var_id] > 0))
          {
            this.state.hero.upgradeTimes -= this.state.variables[var_id];
            this.state.hero.upgradeTimes = Math.max(1, this.state.hero.upgradeTimes);
            this.state.setHp(this.state.hero, this.state.hero.upgradeTimes);
            this.state.setMp(this.state.hero, this.state.hero.upgradeTimes);
            this.state.variables[var_id] = 0;
          }
        }
        else if (effect_mode == 1)
        {
          // Mode 1 stores the value and refreshes stats before the ids with side effects act on
          // it.
          this.state.variables[var_id] = effect_value;
          this.state.refreshStats();
          if (var_id == 42)
          {
            this.state.hero.hp[1] = 0;
            this.state.hero.actionType = 7;
          }
          else if (var_id == 41)
          {
            if (effect_value >= 1) {
              this.state.showPanel();
            } else if (effect_value == 0) {
              this.state.pendingItem = null;
            }
          }
          else if (var_id == 49)
          {
            if (this.state.variables[var_id] == 1)
            {
              playEvent(0, 0, -1, -1, 2, this.state.hero.altStandDown, false);
            }
            else
            {
              this.state.setAnimation(this.state.hero.idleAnims[3], this.state.hero);
            }
          }
          else if (var_id == 48)
          {
            this.state.showStatNumber(this.state.variables[var_id]);
            
            // Variable 48 needs targetEntity, which checkCondition sets when an adjacency test on
            // a linked static unit passes. The effect appears 12 px right of and 24 px above that
            // entity's tile corner.
            int effectX = this.state.entities[this.state.targetEntity].col * this.state.tileWidth;
            int effectY = this.state.entities[this.state.targetEntity].row * this.state.tileHeight;
            this.state.spawnEffect(this.state.variables[var_id], 0, effectX + 12, effectY - 24, 2, 20);
            this.state.variables[var_id] = 0;
          }
          else if ((var_id == 47) && (this.state.variables[var_id] > 0))
          {
            this.state.hero.nextAction = 0;
            this.state.setAnimation(this.state.hero.idleAnims[GameState.directionIndex(this.state.hero.dir)], this.state.hero);
            this.state.hero.lastTarget = -1;
            this.state.itemSlot = 0;
            this.state.itemFlag = false;
          }
          else if ((var_id == 46) && (this.state.variables[var_id] > 0))
          {
            this.state.hero.upgradeTimes = this.state.variables[var_id];
            this.state.setHp(this.state.hero, this.state.hero.upgradeTimes);
            this.state.setMp(this.state.hero, this.state.hero.upgradeTimes);
            this.state.variables[var_id] = 0;
            this.state.hero.experience[1] = 0;
          }
          else if ((var_id == 45) && (this.state.variables[var_id] > 0))
          {
            this.state.exitFlag = true;
            this.state.variables[var_id] = 0;
          }
        }
        else if (effect_mode == 2)
        {
          // In mode 2, variable 46 only sets attackBonus to the amount added and is not cleared.
          this.state.variables[var_id] += effect_value;
          if ((var_id == 46) && (this.state.variables[var_id] > 0))
          {
            this.state.hero.attackBonus = effect_value;
            
            System.out.println("dataLogic.role.intUpgradeLevelTimes " + this.state.hero.attackBonus);
          }
        }
        break;
      }
      default: 
        break;
      }
      channel.codeCursor += 1;
    }
    
    // Only a script that ran to its last opcode is completed. One that yielded keeps its cursors
    // and resumes next time.
    if (channel.codeCursor >= channel.codes.length) {
      completeScriptBlock(scriptId);
    }
    // targetEntity lasts for one run only: checkCondition sets it before the script starts, and
    // opcode 34 with variable 48 reads it.
    this.state.targetEntity = -1;
    
    return result;
  }
	
	/**
	 * Sets mode 415 and fills the bubble fields. With anchor 1 the box takes the given width and
	 * height, where -1 means the full screen, and kind places it: 0 at fontHeight from the top, 1
	 * centred, 2 one font height above the bottom. Any other kind leaves the earlier position. Any
	 * other anchor covers the whole screen. The text wraps at bubbleW - 20.
	 */
	private void showSpeechBubble(int entity, byte centerText, byte anchor, short width, short height, byte kind, StringBuffer message)
	{
		this.state.mode = 415;
		this.state.bubbleAnchored = (centerText == 1);
		this.state.bubbleEntity = entity;
		this.state.bubbleType = anchor;
		if (width == -1) {
			this.state.bubbleW = ((short)this.state.screenWidth);
		} else {
			this.state.bubbleW = width;
		}
		if (height == -1) {
			this.state.bubbleH = ((short)this.state.screenHeight);
		} else {
			this.state.bubbleH = height;
		}
		this.state.fontHeight = this.state.fontHeight;
		this.state.message = message;
		this.state.bubbleState = 2;
		this.state.zoomStep = 0;
		if (anchor == 1)
		{
			if (kind == 0)
			{
				// The subtraction binds before the shift: screenWidth 240 and bubbleW 200 give x = 20.
				this.state.bubbleX = ((short)(this.state.screenWidth - this.state.bubbleW >> 1));
				this.state.bubbleY = ((short)this.state.fontHeight);
				this.state.bubbleTextY = this.state.bubbleH;
			}
			else if (kind == 1)
			{
				this.state.bubbleX = ((short)(this.state.screenWidth - this.state.bubbleW >> 1));
				this.state.bubbleY = ((short)(this.state.screenHeight - this.state.bubbleH >> 1));
				// Example for kind 1: screenHeight 320 and bubbleH 100 give bubbleY 110 and a text
				// baseline of 210.
				this.state.bubbleTextY = ((short)(this.state.bubbleY + this.state.bubbleH));
			}
			else if (kind == 2)
			{
				this.state.bubbleX = ((short)(this.state.screenWidth - this.state.bubbleW >> 1));
				this.state.bubbleY = ((short)(this.state.screenHeight - this.state.bubbleH - this.state.fontHeight));
				this.state.bubbleTextY = ((short)this.state.screenHeight);
			}
		}
		else
		{
			this.state.bubbleX = 0;
			this.state.bubbleY = 0;
			this.state.bubbleW = ((short)this.state.screenWidth);
			this.state.bubbleH = ((short)this.state.screenHeight);
			this.state.bubbleTextY = ((short)this.state.screenHeight);
		}
		String s = this.state.message.toString();
		this.state.showText(s, this.state.bubbleW - 20);
		// With centerText 1 the text block is centred vertically. Example: height 100 with 3 lines of
		// 12 px gives bubbleY + 32.
		if (centerText == 1) {
			if (this.state.bubbleH > this.state.fontHeight * this.state.lineCount) {
				this.state.bubbleTextY = 
					((short)(this.state.bubbleY + (this.state.bubbleH - this.state.fontHeight * this.state.lineCount >> 1)));
				return;
			}
			// When the text is taller than the box, half of the overflow is added instead. For
			// example, bubbleH 30 with 4 lines of 12 px gives bubbleY + 9.
			this.state.bubbleTextY = 
				((short)(this.state.bubbleY + (this.state.fontHeight * this.state.lineCount - this.state.bubbleH >> 1)));
		}
	}
	
	/**
	 * Adds a script id to the ring-buffer queue, at the tail when append is true and at the head
	 * otherwise, so that a prepended script runs next. The buffer is created with queueSize slots
	 * and, when full, grows by queueSize and is unrolled so that the head is at slot 0.
	 */
	private void pushQueued(int entry, boolean append)
	{
		if (this.state.queue == null)
		{
			this.state.queue = new short[this.state.queueSize];
			this.state.queueHead = 0;
			this.state.queueCount = 0;
		}
		int capacity = this.state.queue.length;
		if (this.state.queueCount >= capacity)
		{
			short[] newQueue = new short[this.state.queueSize + capacity];
			int dst = 0;
			// A prepend into a full queue copies from slot 1, leaving slot 0 for the new entry.
			// Example: capacity 4, head 2, with a and b in slots 2 and 3 and c and d in slots 0
			// and 1, becomes an empty slot 0 followed by a, b, c, d.
			if (!append) {
				dst = 1;
			}
			for (int idx = this.state.queueHead; idx < capacity; idx++)
			{
				newQueue[dst] = this.state.queue[idx];
				dst++;
			}
			for (int idx = 0; idx < this.state.queueHead; idx++)
			{
				newQueue[dst] = this.state.queue[idx];
				dst++;
			}
			this.state.queueHead = 0;
			this.state.queue = newQueue;
			capacity = this.state.queue.length;
		}
		else if ((this.state.queueHead == 0) && (!append))
		{
			// With the head at 0 and room left, the entries shift right by one to free slot 0. For
			// example, [a, b, _] becomes [a, a, b], and writing x gives [x, a, b].
			for (int idx = this.state.queueCount; idx > 0; idx--)
			{
				this.state.queue[idx] = this.state.queue[(idx - 1)];
			}
		}
		else if ((this.state.queueHead != 0) && (!append)) {
			// Otherwise the head steps back one slot and the new entry goes there.
			this.state.queueHead -= 1;
		}
		int idx;
		if (append) {
			// The tail slot wraps around. For example, head 3, count 2 and capacity 4 give (3 + 2)
			// % 4 = 1.
			idx = (this.state.queueHead + this.state.queueCount) % capacity;
		} else {
			idx = this.state.queueHead;
		}
		this.state.queue[idx] = ((short)entry);
		this.state.queueCount += 1;
	}
	
	/**
	 * Moves the hero (entityId -1) or an entity, may recentre the view, and records an entity move
	 * as a MapTrigger. A nonzero direction or a nonzero mode makes the move relative (position +
	 * direction * offset). Otherwise offsetX and offsetY are absolute coordinates. It returns
	 * false on every path.
	 */
	private boolean moveUnit(int mapId, int entityId, int destMap, int dirX, int dirY, int mode, int offsetX, int offsetY, byte center)
	{
		int posX = 0;
		int posY = 0;
		boolean relative = false;
		if ((dirX != 0) || (dirY != 0) || (mode != 0)) {
			relative = true;
		}
		if (entityId == -1)
		{
			if (relative)
			{
				int newX = this.state.hero.baseX + dirX * offsetX;
				int newY = this.state.hero.baseY + dirY * offsetY;
				boolean recenter = center == 1;
				// The hero is kept 5 px inside the movement bounds, and its tile row and column
				// follow from the new base position. For example, boundMaxX 480 and newX 478 give
				// 475.
				this.state.hero.baseY = ((short)Math.min(this.state.boundMaxY - 5, Math.max(5 + this.state.boundMinY, newY)));
				this.state.hero.baseX = ((short)Math.min(this.state.boundMaxX - 5, Math.max(5 + this.state.boundMinX, newX)));
				this.state.hero.tileRow = ((byte)(this.state.hero.baseY / this.state.tileHeight));
				this.state.hero.tileCol = ((byte)(this.state.hero.baseX / this.state.tileWidth));
				if (recenter) {
					this.state.centerView(true, 0, 0);
				}
			}
			else
			{
				this.state.hero.baseX = ((short)offsetX);
				this.state.hero.baseY = ((short)offsetY);
				this.state.hero.tileRow = ((byte)(this.state.hero.baseY / this.state.tileHeight));
				this.state.hero.tileCol = ((byte)(this.state.hero.baseX / this.state.tileWidth));
			}
		}
		else if (relative)
		{
			int deltaY = dirY * offsetY;
			int deltaX = dirX * offsetX;
			// setEntityPosition receives the entity's spriteId and finds the same index again to
			// refresh its tile. The second lookup reads back the stored position for the trigger.
			int idx = findEntityIndex(entityId);
			if (idx >= 0)
			{
				this.state.entities[idx].posX += deltaX;
				this.state.entities[idx].posY += deltaY;
				setEntityPosition(
					this.state.entities[idx].spriteId, 
					this.state.entities[idx].posX, 
					this.state.entities[idx].posY);
			}
			idx = findEntityIndex(entityId);
			if (idx >= 0)
			{
				posX = this.state.entities[idx].posX;
				posY = this.state.entities[idx].posY;
			}
		}
		else
		{
			// An absolute entity move passes the script id to setEntityPosition, which resolves
			// it. An unknown id changes nothing, but a trigger is still built below.
			posX = offsetX;
			posY = offsetY;
			setEntityPosition(entityId, offsetX, offsetY);
		}
		if (center == 1) {
			if (entityId == -1) {
				this.state.centerView(true, 0, 0);
			} else {
				this.state.centerView(false, posX, posY);
			}
		}
		// Every entity move, relative or absolute, is merged into triggers with its final position
		// and with flagB 0.
		if (entityId != -1)
		{
			MapTrigger event = new MapTrigger();
			event.mapId = ((short)mapId);
			event.target = ((short)entityId);
			event.isMove = true;
			event.destMap = ((short)destMap);
			event.posX = ((short)posX);
			event.posY = ((short)posY);
			event.flagB = 0;
			event.visible = this.state.entities[entityId].visible;
			mergeEvent(event);
		}
		return false;
	}
	
	/**
	 * Updates an entity's tile cell and occupancy. For type kind 1 it also updates the footprint
	 * mask. With force true the tile stays the same but occupancy and mask are rewritten, which is
	 * how visibility changes are applied. Occupancy is indexed row * mapCols + col, so rows are
	 * clamped to mapRows - 1 and columns to mapCols - 1.
	 */
	public final void moveEntity(int entity, int newX, int newY, boolean force)
	{
		byte oldLayer = this.state.entities[entity].layer;
		byte oldRow = this.state.entities[entity].row;
		byte oldCol = this.state.entities[entity].col;
		// Only kind 1 types have a collision footprint. Other kinds update a single occupancy
		// cell.
		if (this.state.entities[entity].animation.kind != 1)
		{
			byte newLayer = oldLayer;
			int row = newY / this.state.tileHeight;
			int col = newX / this.state.tileWidth;
			// force keeps the tile, as for kind 1 below
			if (force)
			{
				row = oldRow;
				col = oldCol;
			}
			row = Math.max(0, row);
			col = Math.max(0, col);
			row = Math.min(this.state.mapRows - 1, row);
			col = Math.min(this.state.mapCols - 1, col);
			if ((force) || (oldLayer != newLayer) || (oldRow != row) || (oldCol != col))
			{
				this.state.entities[entity].row = ((byte)row);
				this.state.entities[entity].col = ((byte)col);
				// The old cell is cleared before the new one is written, so a forced update into
				// the same cell leaves the entity in it instead of -1.
				this.state.occupancy[oldLayer][oldRow * this.state.mapCols + oldCol] = -1;
				this.state.occupancy[newLayer][row * this.state.mapCols + col] = ((short)entity);
			}
			return;
		}
		short sceneIndex = this.state.entities[entity].animation.recordId;
		LevelHeader scene = this.state.spriteScenes[sceneIndex];
		byte newLayer;
		int newRow;
		int newCol;
		if (force)
		{
			newLayer = oldLayer;
			newRow = oldRow;
			newCol = oldCol;
		}
		else
		{
			newLayer = oldLayer;
			// Rounds to the nearest tile after the header's offsets. Example: tileHeight 16, offsetY 0,
			// y 40 gives (40 + 8) / 16 = 3.
			newRow = (newY + scene.offsetY + (this.state.tileHeight >> 1)) / this.state.tileHeight;
			newCol = (newX + scene.offsetX + (this.state.tileWidth >> 1)) / this.state.tileWidth;
		}
		newRow = Math.max(0, newRow);
		newCol = Math.max(0, newCol);
		newRow = Math.min(this.state.mapRows - 1, newRow);
		newCol = Math.min(this.state.mapCols - 1, newCol);
		if ((force) || (oldLayer != newLayer) || (oldRow != newRow) || (oldCol != newCol))
		{
			this.state.entities[entity].row = ((byte)newRow);
			this.state.entities[entity].col = ((byte)newCol);
			
			this.state.occupancy[oldLayer][oldRow * this.state.mapCols + oldCol] = -1;
			this.state.occupancy[newLayer][newRow * this.state.mapCols + newCol] = ((short)entity);
			// newLayer always equals oldLayer here. Only layer 2 carries a collision footprint.
			if (newLayer != 2)
			{
				return;
			}
			// clear the old footprint, then stamp the new one if the entity is visible
			for (int i = 0; i < scene.footprintRows; i++)
			{
				for (int j = 0; j < scene.footprintCols; j++)
				{
					// Footprint cells reach up and to the left from the anchor tile. With 2 rows,
					// anchor row 5 covers rows 4 and 5. The old cells are cleared before the new
					// ones are stamped, so where the two overlap the new mask wins.
					byte r = (byte)(oldRow - scene.footprintRows + i + 1);
					byte c = (byte)(oldCol - scene.footprintCols + j + 1);
					r = (byte)Math.max(0, r);
					c = (byte)Math.max(0, c);
					r = (byte)Math.min(this.state.mapRows - 1, r);
					c = (byte)Math.min(this.state.mapCols - 1, c);
					this.state.collisionFlags[r * this.state.mapCols + c] = 0;
				}
			}
			if (this.state.entities[entity].visible) {
				for (int i = 0; i < scene.footprintRows; i++)
				{
					for (int j = 0; j < scene.footprintCols; j++)
					{
						byte r = (byte)(newRow - scene.footprintRows + i + 1);
						byte c = (byte)(newCol - scene.footprintCols + j + 1);
						r = (byte)Math.max(0, r);
						c = (byte)Math.max(0, c);
						r = (byte)Math.min(this.state.mapRows - 1, r);
						c = (byte)Math.min(this.state.mapCols - 1, c);
						this.state.collisionFlags[r * this.state.mapCols + c] = scene.footprint[i][j];
					}
				}
			}
		}
	}
	
	/**
	 * Keeps one MapTrigger per map and target: a matching record is updated in place, and
	 * otherwise the incoming one is appended. Targets below 0, such as the hero, the camera or an
	 * id that was not found, are never stored. defId, destMap, hintAnim and visible are copied
	 * from every incoming record.
	 */
	private void mergeEvent(MapTrigger incoming)
	{
		boolean found = false;
		if (incoming.target >= 0)
		{
			for (int i = 0; i < this.state.triggers.size(); i++)
			{
				MapTrigger existing= (MapTrigger)this.state.triggers.elementAt(i);
				if ((existing.mapId == incoming.mapId) && (existing.target == incoming.target))
				{
					found = true;
					existing.defId = incoming.defId;
					existing.destMap = incoming.destMap;
					existing.hintAnim = incoming.hintAnim;
					existing.visible = incoming.visible;
					if (incoming.isMove)
					{
						// A move updates the position fields, and any other record updates the
						// picture fields. Once isMove is true it stays true, because a later
						// non-move record does not reset it.
						existing.isMove = incoming.isMove;
						existing.posX = incoming.posX;
						existing.posY = incoming.posY;
						existing.flagB = incoming.flagB;
					}
					else
					{
						existing.picKind = incoming.picKind;
						existing.picId = incoming.picId;
					}
					this.state.triggers.setElementAt(existing, i);
					break;
				}
			}
			if (!found) {
				this.state.triggers.addElement(incoming);
			}
		}
	}
	
	/**
	 * Sets an entity's action and animation and records it as a MapTrigger unless keepLocal is
	 * true. An anim below 0 does nothing. The stored action is actionId - 1. For another map only
	 * the record is made. The hero is handled directly, and hide 1 makes it inactive.
	 */
	public final void playEvent(int lockFlag, int hideFlag, int mapId, int entityId, int actionId, int animId, boolean keepLocal)
	{
		if (animId < 0) {
			return;
		}
		// The index is looked up before mapId is defaulted. For an entity on another map it is not
		// used.
		int idx = findEntityIndex(entityId);
		
		MapTrigger event = new MapTrigger();
		// A negative mapId means the current map.
		if (mapId < 0) {
			mapId = this.state.currentMap;
		}
		event.mapId = ((short)mapId);
		event.target = ((short)entityId);
		event.picKind = ((byte)(actionId - 1));
		event.picId = ((short)animId);
		// The recorded trigger is marked hidden when either lock or hide is 1.
		if ((hideFlag != 1) && (lockFlag != 1)) {
			event.visible = true;
		} else {
			event.visible = false;
		}
		if (entityId == -1)
		{
			if (this.state.hero != null)
			{
				if (hideFlag == 1)
				{
					this.state.hero.active = false;
				}
				else
				{
					// The hero's animation frame is reset only when the action or animation actually
					// changes, so repeating the same command does not restart it.
					if ((this.state.hero.active) && (
						(this.state.hero.drawMode != actionId - 1) || (this.state.hero.aniId != animId)))
					{
						this.state.hero.drawMode = ((byte)(actionId - 1));
						this.state.hero.aniId = ((short)animId);
						this.state.hero.frame = 0;
					}
					this.state.hero.active = true;
				}
				this.state.refreshLayout();
			}
		}
		else if ((mapId >= 0) && (this.state.currentMap != mapId))
		{
			// An entity on another map is always recorded, even when keepLocal was requested,
			// because that record is the only change made.
			keepLocal = false;
		}
		else
		{
			// An id that is not found on this map changes nothing and records nothing.
			if (idx < 0) {
				return;
			}
			
			this.state.entities[idx].animation.picKind = ((byte)(actionId - 1));
			this.state.entities[idx].animation.picId = ((short)animId);
			
			this.state.entities[idx].animation.frameIndex = 0;
			this.state.entities[idx].animation.animTick = 0;
			// Lock 1 marks the entity dead. Hide 1 or 0 only changes visibility when it actually
			// differs.
			if (lockFlag == 1) {
				this.state.entities[idx].dead = true;
			}
			if (hideFlag == 1)
			{
				// A visibility change rewrites the occupancy cell and the footprint through
				// moveEntity with force, which keeps the tile.
				if (this.state.entities[idx].visible)
				{
					this.state.entities[idx].visible = false;
					moveEntity(idx, 0, 0, true);
				}
			}
			else if (!this.state.entities[idx].visible)
			{
				this.state.entities[idx].visible = true;
				moveEntity(idx, 0, 0, true);
				this.state.refreshLayout();
			}
			this.state.refreshEntity(idx);
		}
		if (!keepLocal) {
			mergeEvent(event);
		}
	}
	
  /**
   * Swaps an entity's sprite definition for the one at typesId. A kind-1 type has its footprint
   * restamped at its current tile. unitIndexes is then brought up to date: the entity is added if
   * its new type is a unit type, and every index whose type no longer is one is removed.
   */
  public final void replaceEntityType(int id, int typesId)
  {
    this.state.entities[id].animation = null;
    this.state.entities[id].animation = new StateSnapshot(this.state.spriteDefs[typesId]);
    if (this.state.entities[id].animation.kind == 1)
    {
      byte row = this.state.entities[id].row;
      byte col = this.state.entities[id].col;
      short sceneIndex = this.state.entities[id].animation.recordId;
      LevelHeader scene = this.state.spriteScenes[sceneIndex];
      // The footprint cells at the current tile are cleared and then, if the entity is visible,
      // stamped with the new type's mask.
      for (int i = 0; i < scene.footprintRows; i++) {
        for (int j = 0; j < scene.footprintCols; j++)
        {
          byte r = (byte)(row - scene.footprintRows + i + 1);
          byte c = (byte)(col - scene.footprintCols + j + 1);
          r = (byte)Math.max(0, r);
          c = (byte)Math.max(0, c);
          this.state.collisionFlags[(r * this.state.mapCols + c)] = 0;
        }
      }
      if (this.state.entities[id].visible) {
        for (int i = 0; i < scene.footprintRows; i++) {
          for (int j = 0; j < scene.footprintCols; j++)
          {
            byte r = (byte)(row - scene.footprintRows + i + 1);
            byte c = (byte)(col - scene.footprintCols + j + 1);
            r = (byte)Math.max(0, r);
            c = (byte)Math.max(0, c);
            this.state.collisionFlags[(r * this.state.mapCols + c)] = scene.footprint[i][j];
          }
        }
      }
    }
    for (int i = 0; i < this.state.unitTypes.length; i++) {
      if (this.state.entities[id].animation.typeId == this.state.unitTypes[i])
      {
        this.state.unitIndexes = GameState.appendInt(this.state.unitIndexes, id);
        break;
      }
    }
    if ((this.state.unitIndexes != null) && (this.state.unitIndexes.length > 0)) {
      // Walking backwards keeps the indexes valid: removing entry i shifts only later entries,
      // which have already been checked.
      for (int i = this.state.unitIndexes.length - 1; i >= 0; i--)
      {
        int entity = this.state.unitIndexes[i];
        boolean isUnit = false;
        for (int j = 0; j < this.state.unitTypes.length; j++) {
          if (this.state.entities[entity].animation.typeId == this.state.unitTypes[j])
          {
            isUnit = true;
            break;
          }
        }
        if (!isUnit)
        {
          this.state.unitIndexes = GameState.removeInt(this.state.unitIndexes, i);
        }
      }
    }
    this.state.refreshLayout();
  }
	
	/**
	 * Tests one channel's trigger conditions. Each section runs only when its count or id is >= 0,
	 * and the first one that fails returns false, so a channel with no section set gives false.
	 * Note and sound triggers never pass here, a state trigger passes once per expected state, and
	 * a channel trigger needs its key in linkTable. An exception is printed with the section
	 * number t and returns the result reached so far.
	 */
	private boolean checkCondition(ChannelState channel)
	{
		if (channel == null)
		{
			System.out.println("kongkongong ");
			return true;
		}
		boolean result = false;
		boolean keyChecked = false;
		if (channel.requiredMode >= 0)
		{
			// requiredMode counts from 401: 0 means mode 401 and 2 means mode 403.
			result = this.state.mode == channel.requiredMode + 401;
			if (!result) {
				return false;
			}
		}
		int t = 0;
		try
		{
			if (channel.areaMap >= 0)
			{
				// The hero must be strictly inside the area box. Example: areaX 100 and areaWidth 40
				// accept baseX 81 to 119.
				if ((this.state.currentMap != channel.areaMap)
					|| (channel.areaX + (channel.areaWidth >> 1) <= this.state.hero.baseX)
					|| (channel.areaX - (channel.areaWidth >> 1) >= this.state.hero.baseX)
					|| (channel.areaY + (channel.areaHeight >> 1) <= this.state.hero.baseY)
					|| (channel.areaY - (channel.areaHeight >> 1) >= this.state.hero.baseY)) {
					return false;
				}
				result = true;
			}
			t = 1;
			if (channel.doneCount >= 0)
			{
				int doneCount = 0;
				for (int i = 0; i < channel.doneCount; i++) {
					// Every listed script must have completed (2). The notDoneIds list below requires
					// 0, meaning never started; an id past the end of eventFlags has never started.
					if ((channel.doneIds[i] < this.state.eventFlags.length) && (this.state.eventFlags[channel.doneIds[i]] == 2)) {
						doneCount++;
					}
				}
				if (doneCount != channel.doneCount) {
					return false;
				}
				result = true;
			}
			t = 2;
			if (channel.notDoneCount >= 0)
			{
				int notStartedCount = 0;
				for (int i = 0; i < channel.notDoneCount; i++)
				{
					if ((channel.notDoneIds[i] >= this.state.eventFlags.length) || (this.state.eventFlags[channel.notDoneIds[i]] == 0)) {
						notStartedCount++;
					}
					// A channel that lists its own event as not done is marked blocksItself, and
					// the mark stays set.
					if (channel.notDoneIds[i] == channel.eventId) {
						channel.blocksItself = true;
					}
				}
				if (notStartedCount != channel.notDoneCount) {
					return false;
				}
				result = true;
			}
			t = 3;
			if (channel.requiredMap >= 0)
			{
				if (this.state.currentMap != channel.requiredMap) {
					return false;
				}
				result = true;
			}
			// Every excluded map must differ from currentMap.
			if (channel.excludedMapCount >= 0)
			{
				int offMapCount = 0;
				for (int i = 0; i < channel.excludedMapCount; i++) {
					if (this.state.currentMap != channel.excludedMaps[i]) {
						offMapCount++;
					}
				}
				if (offMapCount != channel.excludedMapCount) {
					return false;
				}
				result = true;
			}
			t = 4;
			// Each goal counter must be at least its goal, and each limit counter must stay below
			// its limit. For example, a counter at 3 passes a goal of 3 but fails a limit of 3.
			if (channel.counterGoalCount >= 0)
			{
				int reachedCount = 0;
				for (int i = 0; i < channel.counterGoalCount; i++)
				{
					short counterId = channel.counterGoalIds[i];
					if (this.state.getCounter(counterId) >= channel.counterGoals[i]) {
						reachedCount++;
					}
				}
				if (reachedCount != channel.counterGoalCount) {
					return false;
				}
				result = true;
			}
			t = 5;
			if (channel.counterLimitCount >= 0)
			{
				boolean allBelow = true;
				for (int i = 0; i < channel.counterLimitCount; i++)
				{
					short counterId = channel.counterLimitIds[i];
					if (this.state.getCounter(counterId) >= channel.counterLimits[i])
					{
						allBelow = false;
						break;
					}
				}
				result = allBelow;
				if (!allBelow) {
					return false;
				}
			}
			t = 6;
			if (channel.activeNote >= 0) {
				return false;
			}
			// The channel key is met when any linkTable row holds it in column 0.
			if (channel.activeChannel >= 0)
			{
				short key = channel.activeChannel;
				boolean linked = false;
				if (this.state.linkTable != null) {
					for (int i = 0; i < this.state.linkTable.length; i++) {
						if (this.state.linkTable[i][0] == key)
						{
							linked = true;
							break;
						}
					}
				}
				result = linked;
				if (!result) {
					return false;
				}
			}
			else
			{
				if (channel.activeSound >= 0) {
					return false;
				}
				// A state trigger returns at once, skipping the adjacency, variable and key tests,
				// and clears expectedState so that it fires only once.
				if (channel.stateTrigger >= 0) {
					if (channel.stateTrigger == this.state.expectedState)
					{
						this.state.expectedState = -1;
						return true;
					}
					return false;
				}
			}
			t = 7;
			// The hero must reach the target entity from its tile: a range of 3 scans distances 1
			// and 2. A static unit type counts only when linkTable links its typeId to this
			// entity; it then counts from any of the four directions and sets targetEntity. Any
			// other visible entity must lie in the hero's facing direction.
			if (channel.adjacentMap >= 0)
			{
				if (this.state.currentMap != channel.adjacentMap) {
					return false;
				}
				short target = channel.adjacentEntity;
				byte dirIdx = this.state.hero.dir;
				boolean adjacent = false;
				if (this.state.entities[target].visible)
				{
					boolean isStatic = false;
					boolean anySide = false;
					for (int i = 0; i < this.state.staticUnitTypes.length; i++) {
						if (this.state.entities[target].animation.typeId == this.state.staticUnitTypes[i])
						{
							isStatic = true;
							break;
						}
					}
					if (isStatic)
					{
						short typeId = this.state.entities[target].animation.typeId;
						boolean linked = false;
						if (this.state.linkTable != null) {
							for (int i = 0; i < this.state.linkTable.length; i++) {
								if ((this.state.linkTable[i][0] == typeId) && (this.state.linkTable[i][1] == target))
								{
									linked = true;
									break;
								}
							}
						}
						if (!linked) {
							return false;
						}
						anySide = true;
					}
					if (anySide)
					{
						if ((hasAdjacentTile(target, 2, 3, 3)) || (hasAdjacentTile(target, 4, 3, 3)) || (hasAdjacentTile(target, 6, 3, 3)) || (hasAdjacentTile(target, 8, 3, 3)))
						{
							this.state.targetEntity = target;
							adjacent = true;
						}
					}
					else {
						adjacent = hasAdjacentTile(target, dirIdx, 3, 3);
					}
				}
				if (!adjacent) {
					return false;
				}
				result = true;
			}
			t = 8;
			// Op 0 means less than, 1 equal and 2 greater than. Any other op never matches, so the
			// test fails.
			if (channel.varTestCount >= 0)
			{
				int matchCount = 0;
				for (int i = 0; i < channel.varTestCount; i++)
				{
					short varId = channel.varTestIds[i];
					short op = channel.varTestOps[i];
					if (op == 0)
					{
						if (this.state.variables[varId] < channel.varTestValues[i]) {
							matchCount++;
						}
					}
					else if (op == 1)
					{
						if (this.state.variables[varId] == channel.varTestValues[i]) {
							matchCount++;
						}
					}
					else if ((op == 2) && (this.state.variables[varId] > channel.varTestValues[i])) {
						matchCount++;
					}
				}
				if (matchCount != channel.varTestCount) {
					return false;
				}
				result = true;
			}
			// heldKey uses isDown and pressedKey uses isPressed. Codes 2, 4, 5, 6 and 8 also
			// accept a second key (14, 16, 18, 17 and 15). conditionState 2 blocks both tests, and
			// a match sets conditionState to 1.
			if (channel.heldKey >= 0)
			{
				byte key = channel.heldKey;
				boolean keyMet = false;
				if (this.state.conditionState != 2) {
					switch (key)
					{
					case 0: 
						if (this.input.isDown((byte)0))
						{
							this.state.conditionState = 1;
							keyMet = true;
						}
						break;
					case 1: 
						if (this.input.isDown((byte)1))
						{
							this.state.conditionState = 1;
							keyMet = true;
						}
						break;
					case 2: 
						if ((this.input.isDown((byte)2)) || (this.input.isDown((byte)14)))
						{
							this.state.conditionState = 1;
							keyMet = true;
						}
						break;
					case 3: 
						if (this.input.isDown((byte)3))
						{
							this.state.conditionState = 1;
							keyMet = true;
						}
						break;
					case 4: 
						if ((this.input.isDown((byte)4)) || (this.input.isDown((byte)16)))
						{
							this.state.conditionState = 1;
							keyMet = true;
						}
						break;
					case 5: 
						if ((this.input.isDown((byte)5)) || (this.input.isDown((byte)18)))
						{
							this.state.conditionState = 1;
							keyMet = true;
						}
						break;
					case 6: 
						if ((this.input.isDown((byte)6)) || (this.input.isDown((byte)17)))
						{
							this.state.conditionState = 1;
							keyMet = true;
						}
						break;
					case 7: 
						if (this.input.isDown((byte)7))
						{
							this.state.conditionState = 1;
							keyMet = true;
						}
						break;
					case 8: 
						if ((this.input.isDown((byte)8)) || (this.input.isDown((byte)15)))
						{
							this.state.conditionState = 1;
							keyMet = true;
						}
						break;
					case 9: 
						if (this.input.isDown((byte)9))
						{
							this.state.conditionState = 1;
							keyMet = true;
						}
						break;
					case 10: 
						if (this.input.isDown((byte)10))
						{
							this.state.conditionState = 1;
							keyMet = true;
						}
						break;
					case 11: 
						if (this.input.isDown((byte)11))
						{
							this.state.conditionState = 1;
							keyMet = true;
						}
						break;
					case 12: 
						if (this.input.isDown((byte)12))
						{
							this.state.conditionState = 1;
							keyMet = true;
						}
						break;
					case 13: 
						if (this.input.isDown((byte)13))
						{
							this.state.conditionState = 1;
							keyMet = true;
						}
						break;
					default:
						break;
					}
				}
				result = keyMet;
				if (!keyMet) {
					return false;
				}
				keyChecked = true;
			}
			t = 9;
			if (channel.pressedKey >= 0)
			{
				byte key = channel.pressedKey;
				boolean keyMet = false;
				if (this.state.conditionState != 2) {
					switch (key)
					{
					case 0: 
						if (this.input.isPressed((byte)0))
						{
							this.state.conditionState = 1;
							keyMet = true;
						}
						break;
					case 1: 
						if (this.input.isPressed((byte)1))
						{
							this.state.conditionState = 1;
							keyMet = true;
						}
						break;
					case 2: 
						if ((this.input.isPressed((byte)2)) || (this.input.isPressed((byte)14)))
						{
							this.state.conditionState = 1;
							keyMet = true;
						}
						break;
					case 3: 
						if (this.input.isPressed((byte)3))
						{
							this.state.conditionState = 1;
							keyMet = true;
						}
						break;
					case 4: 
						if ((this.input.isPressed((byte)4)) || (this.input.isPressed((byte)16)))
						{
							this.state.conditionState = 1;
							keyMet = true;
						}
						break;
					case 5: 
						if ((this.input.isPressed((byte)5)) || (this.input.isPressed((byte)18)))
						{
							this.state.conditionState = 1;
							keyMet = true;
						}
						break;
					case 6: 
						if ((this.input.isPressed((byte)6)) || (this.input.isPressed((byte)17)))
						{
							this.state.conditionState = 1;
							keyMet = true;
						}
						break;
					case 7: 
						if (this.input.isPressed((byte)7))
						{
							this.state.conditionState = 1;
							keyMet = true;
						}
						break;
					case 8: 
						if ((this.input.isPressed((byte)8)) || (this.input.isPressed((byte)15)))
						{
							this.state.conditionState = 1;
							keyMet = true;
						}
						break;
					case 9: 
						if (this.input.isPressed((byte)9))
						{
							if (this.state.playerType == 4) {
								keyMet = markConditionMet();
							} else {
								this.state.conditionState = 1;
								keyMet = true;
							}
						}
						break;
					case 10: 
						if (this.input.isPressed((byte)10))
						{
							this.state.conditionState = 1;
							keyMet = true;
						}
						break;
					case 11: 
						if (this.input.isPressed((byte)11))
						{
							if (this.state.playerType != 4)
							{
								keyMet = markConditionMet();
							}
							else
							{
								this.state.conditionState = 1;
								keyMet = true;
							}
						}
						break;
					case 12: 
						if (this.input.isPressed((byte)12))
						{
							this.state.conditionState = 1;
							keyMet = true;
						}
						break;
					case 13: 
						if (this.input.isPressed((byte)13))
						{
							this.state.conditionState = 1;
							keyMet = true;
						}
						break;
					default:
						break;
					}
				}
				result = keyMet;
				if (!keyMet) {
					return false;
				}
				keyChecked = true;
			}
			// Keys are cleared only after a key condition has passed, so one press cannot trigger
			// a second channel later in the same scan.
			if (keyChecked) {
				this.input.clearKeys();
			}
		}
		catch (Exception e)
		{
			System.out.println("error  at isCondition " + e + " " + t);
		}
		return result;
	}
	


  /**
   * Marks a script completed (2) and updates the tasks that reference it: from gives state 0,
   * to gives 1 and end gives 2. The matching hint is set when the owner is on the current map. A
   * task already at 2 is final. The queue head is then popped and the channel's cursors are
   * rewound, so a later trigger replays it from the start.
   */
  private void completeScriptBlock(int scriptId)
  {
    if (scriptId < 0) {
      return;
    }
    this.state.eventFlags[scriptId] = 2;
    // A skipNext set by a map change is cleared when the script completes.
    if (!this.state.skipNext)
    {
      if (this.state.channels[this.state.channelIndex[scriptId]].blocksItself) {}
    }
    else {
      this.state.skipNext = false;
    }
    if (this.state.tasks != null)
    {
      int length = this.state.tasks.length;
      // linkFrom, linkTo and linkEnd are tested in this order, so a script that is both the to and
      // the end of a task leaves it at 2.
      for (int i = 0; i < length; i++) {
        if (this.state.tasks[i].linkState != 2)
        {
          if (this.state.tasks[i].linkFrom == scriptId)
          {
            this.state.tasks[i].linkState = 0;
            if (this.state.tasks[i].linkOwner == this.state.currentMap) {
              this.state.entities[this.state.tasks[i].linkEntity].hintAnim = this.state.tasks[i].onStart;
            }
          }
          if (this.state.tasks[i].linkTo == scriptId)
          {
            this.state.tasks[i].linkState = 1;
            if (this.state.tasks[i].linkOwner == this.state.currentMap) {
              this.state.entities[this.state.tasks[i].linkEntity].hintAnim = this.state.tasks[i].onTo;
            }
          }
          if (this.state.tasks[i].linkEnd == scriptId)
          {
            this.state.tasks[i].linkState = 2;
            if (this.state.tasks[i].linkOwner == this.state.currentMap) {
              this.state.entities[this.state.tasks[i].linkEntity].hintAnim = this.state.tasks[i].onEnd;
            }
          }
        }
      }
    }
    if (this.state.queue == null) {
      return;
    }
    this.state.queueCount -= 1;
    if (scriptId >= this.state.channelIndex.length) {
      return;
    }
    // The head moves on by one. The finished script is the head, because runScript is only ever
    // given queuedEntry(queueHead).
    this.state.queueHead = ((this.state.queueHead + 1) % this.state.queue.length);
    this.state.channels[this.state.channelIndex[scriptId]].codeCursor = 0;
    this.state.channels[this.state.channelIndex[scriptId]].byteCursor = 0;
    this.state.channels[this.state.channelIndex[scriptId]].shortCursor = 0;
    this.state.channels[this.state.channelIndex[scriptId]].intCursor = 0;
    this.state.channels[this.state.channelIndex[scriptId]].stringCursor = 0;
  }
	
	/**
	 * Scans the hero's layer outward from the hero's tile in one direction, for distances 1 to
	 * range - 1. At each distance it checks a three-cell strip across that direction, or two cells
	 * at a map edge. Returns true when a cell's occupancy holds entity. Example: direction 6, hero
	 * at row 4 and column 7, range 3 checks columns 8 and 9 across rows 3 to 5.
	 */
	private boolean hasAdjacentTile(int entity, int direction, int range, int unused)
	{
		byte layer = this.state.hero.layer;
		byte hRow = this.state.hero.tileRow;
		byte hCol = this.state.hero.tileCol;
		for (int i = 1; i < range; i++) {
			if (direction == 2)
			{
				// The distance is clamped at the map edge, so a hero on row 0 checks row 0 again.
				// At column 0 the strip covers columns 0 and 1, and at the last column it covers
				// the last two.
				int row = Math.max(0, hRow - i);
				int start;
				int span;
				if (hCol - 1 < 0)
				{
					start = 0;
					span = 2;
				}
				else if (hCol == this.state.mapCols - 1)
				{
					start = hCol - 1;
					span = 2;
				}
				else
				{
					start = hCol - 1;
					span = 3;
				}
				for (int j = start; j < start + span; j++) {
					if (this.state.occupancy[layer][row * this.state.mapCols + j] == entity)
					{
						return true;
					}
				}
			}
			else if (direction == 4)
			{
				int col = Math.max(0, hCol - i);
				int start;
				int span;
				if (hRow - 1 < 0)
				{
					start = 0;
					span = 2;
				}
				else if (hRow == this.state.mapRows - 1)
				{
					start = hRow - 1;
					span = 2;
				}
				else
				{
					start = hRow - 1;
					span = 3;
				}
				for (int j = start; j < start + span; j++) {
					if (this.state.occupancy[layer][j * this.state.mapCols + col] == entity) {
						return true;
					}
				}
			}
			else if (direction == 6)
			{
				int col = Math.min(this.state.mapCols - 1, hCol + i);
				int start;
				int span;
				if (hRow - 1 < 0)
				{
					start = 0;
					span = 2;
				}
				else if (hRow == this.state.mapRows - 1)
				{
					start = hRow - 1;
					span = 2;
				}
				else
				{
					start = hRow - 1;
					span = 3;
				}
				for (int j = start; j < start + span; j++) {
					if (this.state.occupancy[layer][j * this.state.mapCols + col] == entity) {
						return true;
					}
				}
			}
			else if (direction == 8)
			{
				int row = Math.min(this.state.mapRows - 1, hRow + i);
				int start;
				int span;
				if (hCol - 1 < 0)
				{
					start = 0;
					span = 2;
				}
				else if (hCol == this.state.mapCols - 1)
				{
					start = hCol - 1;
					span = 2;
				}
				else
				{
					start = hCol - 1;
					span = 3;
				}
				for (int j = start; j < start + span; j++) {
					if (this.state.occupancy[layer][row * this.state.mapCols + j] == entity) {
						return true;
					}
				}
			}
		}
		return false;
	}
	
	/**
	 * Sets conditionState to 1 and returns true on every call. The key tests use it in place of
	 * setting these two values inline.
	 */
	private boolean markConditionMet()
	{
		this.state.conditionState = 1;
		if (this.state.conditionState == 1) {
			return true;
		}
		return false;
	}
	
	/**
	 * Moves an entity by script id: stores the pixel position, refreshes the entity and updates
	 * its tile cell through moveEntity without force. An id that is not found does nothing.
	 */
	public final void setEntityPosition(int entity, int posX, int posY)
	{
		int idx = findEntityIndex(entity);
		if (idx < 0) {
			return;
		}
		this.state.entities[idx].posX = ((short)posX);
		this.state.entities[idx].posY = ((short)posY);
		this.state.refreshEntity(idx);
		
		moveEntity(idx, posX, posY, false);
	}
}
