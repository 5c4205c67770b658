import java.util.Vector;

public final class UnitAgent extends Actor {

	short unitType;

	short expReward;

	/**
	 * The three cost arrays are shared by reference with any unit built by the copy constructor,
	 * so writing into one array changes it for every copy.
	 */
	short[] costsA;

	short[] costsB;

	short[] costsC;

	/**
	 * Pixels moved per tick while the action is 1. The wander check in update uses the same step
	 * to test where the next move would land.
	 */
	private int moveStep = 6;

	/**
	 * Spawn order: it gives the home position that wandering and leashing are measured from, the
	 * target of the return path, and the position and timer used again on respawn.
	 */
	MoveOrder order;

	/**
	 * Respawn countdown, loaded from order.timer by assignOrder. While the unit is inactive it is
	 * lowered by the milliseconds elapsed since lastTickTime divided by 8; at zero or below,
	 * respawn can happen.
	 */
	private short delayTimer = 0;

	long lastTickTime = 0L;

	/**
	 * Values of 1 or more count down once per inactive tick. 0 allows a respawn as soon as
	 * delayTimer runs out. -2 allows it only off screen, and -1 never lets the respawn branch
	 * fire.
	 */
	public byte waitTicks = -2;

	/**
	 * Index into gameState.aiBehaviours. With -1 no decisions are made, but path following,
	 * walking and hit checks still run.
	 */
	short behaviourId = -1;

	private byte aiState = 0; // 0=idle, 1=tracking, 2=returning

	/**
	 * Open nodes are kept sorted by ascending totalCost, so firstElement is always the cheapest
	 * node to expand next.
	 */
	private Vector openList = new Vector();

	private Vector closedList = new Vector();

	/**
	 * The found path runs from the goal back to the start, so lastElement is the unit's current
	 * tile and the element before it is the next tile to walk to.
	 */
	private Vector pathNodes = new Vector();

	private QuadNode startNode;

	/**
	 * The node findPath is expanding. relaxNeighbor reads it as the parent of every neighbour it
	 * creates or improves.
	 */
	private QuadNode currentNode;

	private QuadNode goalNode;

	public UnitAgent(GameState state) {
		super(state);
	}

	/**
	 * Animation and cost arrays are shared by reference, and scalar settings are copied. order
	 * stays null until assignOrder is called, so the copy must be given an order before update
	 * runs on it.
	 */
	public UnitAgent(UnitAgent other) {
		this.unitType = other.unitType;
		this.idleAnims = other.idleAnims;
		this.walkAnims = other.walkAnims;
		this.attackAnims = other.attackAnims;
		this.hitAnims = other.hitAnims;
		this.deathAnims = other.deathAnims;
		this.skillAnims = other.skillAnims;
		this.castAnims = other.castAnims;
		this.itemAnims = other.itemAnims;
		this.sightAnims = other.sightAnims;
		this.guardAnims = other.guardAnims;
		this.summonAnims = other.summonAnims;
		this.jumpAnims = other.jumpAnims;
		this.fallAnims = other.fallAnims;
		this.riseAnims = other.riseAnims;
		this.specialAnims = other.specialAnims;
		this.expReward = other.expReward;
		this.costsA = other.costsA;
		this.costsB = other.costsB;
		this.costsC = other.costsC;
		this.dropCount = other.dropCount;
		this.costCount = other.costCount;
		this.gameState = other.gameState;
		this.behaviourId = other.behaviourId;
		this.aiState = other.aiState;
		super.state = other.state;
		super.drawMode = other.drawMode;
		super.aniId = other.aniId;
		super.stepCount = other.stepCount;
		super.targetId = other.targetId;
		super.frame = other.frame;
		super.loopCount = other.loopCount;
		// Only the length is taken over; the new array starts zero-filled rather than holding
		// other's bytes.
		if (other.bytes != null) {
			super.bytes = new byte[other.bytes.length];
		}
	}

	/**
	 * Puts the unit back at the order's position, facing the order's direction. It clears
	 * reachedGoal and reloads the respawn delay, and leaves the unit idle so update makes a fresh
	 * decision on the next tick. Respawn calls it with resetAnim true.
	 */
	public final void assignOrder(MoveOrder newOrder,
			int newSide, boolean resetAnim) {
		side = (byte) newSide;
		active = true;
		reachedGoal = false;
		order = newOrder;
		baseX = newOrder.targetX;
		baseY = newOrder.targetY;
		// Order directions 0 to 3 become dir 2 (up, -y), 8 (down), 4 (left, -x) and 6 (right). Any
		// other value leaves dir unchanged.
		switch (newOrder.direction) {
		case 0:
			dir = 2;
			break;
		case 1:
			dir = 8;
			break;
		case 2:
			dir = 4;
			break;
		case 3:
			dir = 6;
			break;
		}
		// tileRow holds the tile row and tileCol the tile column; with a tile height of 16, baseY
		// 96 gives row 6. findPath and the path-following code use these as grid coordinates.
		tileRow = (byte) (baseY / gameState.tileHeight);
		tileCol = (byte) (baseX / gameState.tileWidth);
		if (resetAnim) {
			// The order's raw direction indexes idleAnims here, whereas the rest of the class goes
			// through GameState.directionIndex(dir).
			gameState.setAnimation(idleAnims[newOrder.direction], this);
		}
		delayTimer = newOrder.timer;
		lastTickTime = 0L;
		idle = true;
		turnCount = 0;
		gameState.placeActor(this, newOrder.index);
		gameState.loadActor(this, newOrder.index);
	}

	/**
	 * Moves each flying drop toward a point 30 pixels above the hero. Returns true only when
	 * this unit is inactive and at least one drop is flying; update then skips the rest of the
	 * tick.
	 */
	public final boolean moveDrops() {
		boolean finished = false;

		for (int index = 0; index < drops.length; index++) {
			SpriteMover drop;
			if ((drop = drops[index]).active) {
				drops[index].speed--;
				drops[index].step();
				drops[index].moveTo(gameState.hero.baseX,
						gameState.hero.baseY - 30);
				drops[index].applyVelocity();
				if (!active) {
					finished = true;
				}
			}
		}

		return finished;
	}

	/**
	 * Per-tick step. It handles the drop animation for action 7, then AI decisions, path
	 * following, walking and hit checks for an active unit, and otherwise the respawn countdown.
	 */
	public final void update() {
		// For action 7 the drop moves run first, and an inactive unit stops here without drawing.
		if (actionType == 7 && moveDrops()) {
			return;
		}

		// Once reachedGoal is set the unit is frozen until assignOrder clears it again.
		if (reachedGoal) {
			return;
		}

		if (active) {
			super.playAnimation();
			super.advanceUnits();
			// Clearing idle here keeps the AI from picking a new action during a pause or while
			// action 7 runs.
			if (gameState.paused || actionType == 7) {
				idle = false;
			}

			if (actionType != 7 && gameState.playState > 3 && gameState.mode == 401) {
				if (behaviourId != -1) {
					FrameData behaviour = gameState.aiBehaviours[behaviourId];
					// turnCount is the cooldown set from behaviour.waitTicks after a tracking
					// decision. While it counts down, returnAnim is shown unless the unit is
					// walking.
					if (idle && turnCount != 0) {
						turnCount--;
						if (returnAnim != -1 && selectedId != returnAnim
								&& actionType != 1) {
							gameState.setAnimation(returnAnim, this);
						}
					} else if (idle) {
						// A returning unit keeps walking on the path it already has; no new path
						// is searched on this branch.
						if (aiState == 2) {
							nextAction = 1;
							gameState.setAnimation(animForState(nextAction), this);
							idle = false;
						} else {
							// Tracking starts when the hero is within sightRange pixels on both
							// axes. Returning starts once a tracking unit is leashRange or more
							// from its order position on either axis. Reaching the end of a path
							// drops returning back to 0.
							if (Math.abs(baseX - gameState.hero.baseX) <= behaviour.sightRange
									&& Math.abs(baseY - gameState.hero.baseY) <= behaviour.sightRange) {
								aiState = 1;
							}

							if ((Math.abs(baseX - order.targetX) >= behaviour.leashRange
									|| Math.abs(baseY - order.targetY) >= behaviour.leashRange)
									&& aiState == 1) {
								aiState = 2;
							}

							// The path is dropped before every new decision, so a tracking path
							// only lasts until the next idle tick.
							pathNodes.removeAllElements();
							switch (aiState) {
							case 0: {
								int roll;
								// Rolls under 500 try one wander step; other rolls up to 1000 turn
								// to a random direction and stand.
								if ((roll = gameState.randomInt(1000)) < 500) {
									int offsetX = 0;
									int offsetY = 0;
									// the step the walk below takes (case 1 of the action switch)
									switch (dir) {
									case 2:
										offsetY = -moveStep;
										break;
									case 4:
										offsetX = -moveStep;
										break;
									case 6:
										offsetX = moveStep;
										break;
									case 8:
										offsetY = moveStep;
										break;
									default:
										break;
									}

									// The walk starts only if the step keeps the unit within
									// wanderRange of its spawn on both axes. For example, with a
									// range of 48, a unit 45 px right of spawn facing right would
									// land at 51, so it stays put, though idle is still cleared
									// below.
									if (Math.abs(baseX - order.targetX + offsetX) <= behaviour.wanderRange
											&& Math.abs(baseY - order.targetY + offsetY) <= behaviour.wanderRange) {
										nextAction = 1;
										gameState.setAnimation(
												walkAnims[GameState.directionIndex(dir)],
												this);
									}
								} else if (roll <= 1000) {
									dir = (byte) gameState.randomDir(gameState.dirTable);
									nextAction = 0;
									gameState.setAnimation(
											idleAnims[GameState.directionIndex(dir)],
											this);
								}

								idle = false;
								break;
							}
							// Rules are tried in order. A rule applies when the action matches,
							// the hero is at least the minimum distance away on either axis and
							// closer than the maximum on both, and hp[1] as a percent of hp[0] is
							// at or below the limit, with -1 waiving a test. For example, hp 30 of
							// 120 gives 25, which passes a limit of 40.
							case 1: {
								int dx = baseX - gameState.hero.baseX;
								int dy = baseY - gameState.hero.baseY;
								boolean chosen = false;

								rules: for (int rule = 0; rule < behaviour.requiredActions.length; rule++) {
									if ((actionType == behaviour.requiredActions[rule]
											|| behaviour.requiredActions[rule] == -1)
											&& (Math.abs(dx) >= behaviour.minDistances[rule]
													|| Math.abs(dy) >= behaviour.minDistances[rule]
													|| behaviour.minDistances[rule] == -1)
											&& (Math.abs(dx) < behaviour.maxDistances[rule]
													&& Math.abs(dy) < behaviour.maxDistances[rule]
													|| behaviour.maxDistances[rule] == -1)
											&& (hp[1] * 100 / hp[0] <= behaviour.hpPercents[rule]
													|| behaviour.hpPercents[rule] == -1)) {
										// weighted pick of one of the rule's actions
										int roll = gameState.randomInt(1000);

										// Weights are used cumulatively. For weights {300, 500,
										// 200} and a roll of 650, the first fails and leaves 350,
										// which picks the second. If the roll exceeds every
										// weight, no option is taken and the next rule is tried.
										for (int option = 0; option < behaviour.optionWeights[rule].length; option++) {
											if (roll <= behaviour.optionWeights[rule][option]) {
												// Faces the hero along the axis with the larger gap;
												// ties go horizontal. A positive dy means the hero
												// is above, so the unit faces 2 (up).
												if (Math.abs(dx) < Math.abs(dy)) {
													if (dy > 0) {
														dir = 2;
													} else {
														dir = 8;
													}
												} else if (dx > 0) {
													dir = 4;
												} else {
													dir = 6;
												}

												boolean canAct;
												// A walk needs a path to the hero's tile. If
												// findPath fails, no action is set, but the rule
												// still counts as chosen and the cooldown below
												// applies.
												if (behaviour.optionActions[rule][option] == 1) {
													canAct = findPath(tileCol, tileRow,
															gameState.hero.tileCol,
															gameState.hero.tileRow);
												} else {
													canAct = true;
												}

												if (canAct) {
													nextAction = behaviour.optionActions[rule][option];
													gameState.setAnimation(
															animForState(nextAction),
															this);
													if (actionType == 4
															|| actionType == 6
															|| actionType == 5) {
														waiting = true;
													}
												}

												chosen = true;
												break rules;
											}
											roll -= behaviour.optionWeights[rule][option];
										}
									}
								}

								if (chosen) {
									if (actionType != 0) {
										idle = false;
									}

									// The cooldown is read for the action now running, which is
									// whatever setAnimation left in actionType.
									turnCount = behaviour.waitTicks[actionType];
								}
								break;
							}
							// Search a path back to the tile under the spawn position, converting
							// the order's pixels to tile coordinates.
							case 2:
								if (findPath(tileCol, tileRow,
										order.targetX / gameState.tileWidth,
										order.targetY / gameState.tileHeight)) {
									nextAction = 1;
									gameState.setAnimation(animForState(nextAction), this);
									idle = false;
								}
								break;
							default:
								break;
							}
						}
					}
				}

				// When the unit stands on the last path tile, that tile is popped. An empty path
				// means arrival, which makes the unit idle and ends a return. Otherwise the unit
				// turns toward the new last tile; for example, from (5,3) to (6,3) it faces 6.
				QuadNode reached;
				if (!pathNodes.isEmpty()
						&& (reached = (QuadNode) pathNodes.lastElement()).x == tileCol
						&& reached.y == tileRow) {
					pathNodes.removeElement(pathNodes.lastElement());
					if (pathNodes.isEmpty()) {
						nextAction = 0;
						gameState.setAnimation(
								idleAnims[GameState.directionIndex(dir)],
								this);
						idle = true;
						if (aiState == 2) {
							aiState = 0;
						}
					} else {
						QuadNode next = (QuadNode) pathNodes.lastElement();
						int direction = 2;
						if (next.x > tileCol) {
							direction = 6;
						} else if (next.x < tileCol) {
							direction = 4;
						} else if (next.y > tileRow) {
							direction = 8;
						} else if (next.y < tileRow) {
							direction = 2;
						}

						// The unit only turns when the current action is not already nextAction
						// and the facing differs.
						if (actionType != nextAction && dir != direction) {
							dir = (byte) direction;
							nextAction = 1;
							gameState.setAnimation(
									walkAnims[GameState.directionIndex(dir)],
									this);
						}
					}
				}

				// A calm unit becomes idle again every tenth frame, so it keeps making new wander
				// decisions.
				if (aiState == 0 && gameState.frameCounter % 10 == 0) {
					idle = true;
				}
			}

			// Only action 1 moves the unit, by moveStep pixels in the direction it faces.
			switch (actionType) {
			case 1:
				switch (dir) {
				case 2:
					gameState.moveUnit(0, -moveStep, this, true);
					break;
				case 4:
					gameState.moveUnit(-moveStep, 0, this, true);
					break;
				case 6:
					gameState.moveUnit(moveStep, 0, this, true);
					break;
				case 8:
					gameState.moveUnit(0, moveStep, this, true);
					break;
				default:
					break;
				}
				break;
			default:
				break;
			}

			// Applies hits of the current frame first, then of every active overlay step at its own
			// offset, and then re-sorts draw order.
			ImageData image = gameState.mixAnis[selectedId].units[gameState.mixAnis[selectedId].mainStep].items[frame];
			gameState.applyHits(this, image, 0, 0, 0);

			for (int i = 0; i < activeUnits.size(); i++) {
				AnimStep step;
				ImageData stepImage = (step = (AnimStep) activeUnits.elementAt(i)).items[step.frame];
				gameState.applyHits(this, stepImage, 1, step.posX, step.posY);
			}

			sortDrawOrder();
			return;
		}

		// Inactive units are only handled for respawn, and only in phase 300.
		if (gameState.phase != 300) {
			return;
		}

		// An order timer of 0 means the unit never respawns.
		if (order.timer != 0) {
			if (waitTicks >= 1) {
				waitTicks--;
				if (waitTicks == 0) {
					delayTimer = 0;
				}
			}

			// waitTicks counts down each tick and zeroes delayTimer when it reaches 0, so the unit
			// respawns then. With -2 the countdown is skipped and only the timer matters.
			if (delayTimer <= 0 && (waitTicks >= 0 || waitTicks == -2)) {
				// with -2 the unit respawns only while its spawn point is off screen
				if (waitTicks != -2 || waitTicks == -2
						&& (order.targetX < gameState.cameraX - 24
								|| order.targetX >= gameState.cameraX + gameState.screenWidth + 24
								|| order.targetY < gameState.cameraY
								|| order.targetY >= gameState.cameraY + gameState.screenHeight + 50)) {
					assignOrder(order, side, true);
					return;
				}
			} else if (delayTimer > 0) {
				// The shift binds after the subtraction, so 80 ms elapsed gives 80 >> 3 = 10, and
				// a delay of 100 becomes 90.
				delayTimer = (short) ((int) ((long) delayTimer - (System
						.currentTimeMillis() - lastTickTime >> 3)));
			}
		}
	}

	/**
	 * Maps an action number from 0 to 14 to the matching animation array entry for the current
	 * facing. Any other number gives animation 0.
	 */
	private int animForState(int state) {
		short anim = 0;
		switch (state) {
		case 0:
			anim = idleAnims[GameState.directionIndex(dir)];
			break;
		case 1:
			anim = walkAnims[GameState.directionIndex(dir)];
			break;
		case 2:
			anim = attackAnims[GameState.directionIndex(dir)];
			break;
		case 3:
			anim = this.skillAnims[GameState
					.directionIndex(dir)];
			break;
		case 4:
			anim = fallAnims[GameState.directionIndex(dir)];
			break;
		case 5:
			anim = riseAnims[GameState.directionIndex(dir)];
			break;
		case 6:
			anim = specialAnims[GameState
					.directionIndex(dir)];
			break;
		case 7:
			anim = hitAnims[GameState.directionIndex(dir)];
			break;
		case 8:
			anim = deathAnims[GameState.directionIndex(dir)];
			break;
		case 9:
			anim = castAnims[GameState.directionIndex(dir)];
			break;
		case 10:
			anim = itemAnims[GameState.directionIndex(dir)];
			break;
		case 11:
			anim = sightAnims[GameState
					.directionIndex(dir)];
			break;
		case 12:
			anim = guardAnims[GameState
					.directionIndex(dir)];
			break;
		case 13:
			anim = summonAnims[GameState
					.directionIndex(dir)];
			break;
		case 14:
			anim = jumpAnims[GameState.directionIndex(dir)];
		}

		return anim;
	}

	/**
	 * Drops are drawn whether or not the unit is active, so drops still flying after death stay
	 * visible.
	 */
	public final void draw(int dx, int dy) {
		if (active) {
			super.draw(gameState.graphics, baseX + dx, baseY + dy);
		}

		if (drops != null) {
			for (int index = 0; index < drops.length; index++) {
				drops[index].draw(gameState, dx, dy);
			}
		}

	}

	/**
	 * A* over the four-neighbour tile grid with unit step cost and Manhattan estimate. It returns
	 * false when start equals goal, after 100 expansions, or when the open list runs dry. On
	 * success it fills pathNodes from goal to start.
	 */
	private boolean findPath(int startX,
			int startY, int goalX, int goalY) {
		int steps = 0;
		if (startX == goalX && startY == goalY) {
			return false;
		}

		pathNodes.removeAllElements();
		openList.removeAllElements();
		closedList.removeAllElements();
		startNode = new QuadNode(startX, startY);
		goalNode = new QuadNode(goalX, goalY);
		startNode.pathCost = 0;
		startNode.estimate = Math.abs(goalX - startX)
				+ Math.abs(goalY - startY);
		startNode.totalCost = startNode.pathCost + startNode.estimate;
		openList.addElement(startNode);

		while (openList.size() != 0) {
			currentNode = (QuadNode) openList
					.firstElement();
			closedList.addElement(currentNode);
			openList.removeElementAt(0);
			if (currentNode.x == goalX && currentNode.y == goalY) {
				while (currentNode.parent != null) {
					pathNodes.addElement(currentNode);
					currentNode = currentNode.parent;
				}

				pathNodes.addElement(currentNode);
				return true;
			}

			// give up after 100 expanded nodes
			if (++steps >= 100) {
				return false;
			}

			// Neighbours are only relaxed where isBlocked returns false, that is for tiles whose
			// value is neither 1 nor 2. isBlocked also returns false off the map, so the bounds
			// tests come first.
			if (currentNode.y - 1 >= 0
					&& !isBlocked(currentNode.x, currentNode.y - 1)) {
				relaxNeighbor(currentNode.x, currentNode.y - 1);
			}

			if (currentNode.y + 1 < gameState.mapRows
					&& !isBlocked(currentNode.x, currentNode.y + 1)) {
				relaxNeighbor(currentNode.x, currentNode.y + 1);
			}

			if (currentNode.x - 1 >= 0
					&& !isBlocked(currentNode.x - 1, currentNode.y)) {
				relaxNeighbor(currentNode.x - 1, currentNode.y);
			}

			if (currentNode.x + 1 < gameState.mapCols
					&& !isBlocked(currentNode.x + 1, currentNode.y)) {
				relaxNeighbor(currentNode.x + 1, currentNode.y);
			}

			// keep the open list ordered by total cost
			for (int i = 0; i < openList.size(); i++) {
				for (int j = i; j < openList.size(); j++) {
					if (((QuadNode) openList.elementAt(i)).totalCost > ((QuadNode) openList
							.elementAt(j)).totalCost) {
						QuadNode swap = (QuadNode) openList.elementAt(i);
						openList.setElementAt(
								(QuadNode) openList.elementAt(j), i);
						openList.setElementAt(swap, j);
					}
				}
			}
		}

		return false;
	}

	/**
	 * Relaxes one neighbour of currentNode at cost pathCost + 1. A node already open gets a cheaper
	 * parent if one is found. A closed node that improves is moved back to the open list.
	 * Otherwise a new node is opened with its Manhattan estimate to goalNode. Each found node is
	 * also stored in the first free slot of currentNode's four children.
	 */
	private void relaxNeighbor(int x, int y) {
		// Each step costs 1, so pathCost is the number of tiles along the parent chain back to the
		// start.
		int cost = this.currentNode.pathCost + 1;

		QuadNode open = null;
		for (int i = 0; i < openList.size(); i++) {
			QuadNode node = (QuadNode) openList.elementAt(i);
			if (x == node.x && y == node.y) {
				open = node;
				break;
			}
		}

		if (open != null) {
			for (int slot = 0; slot < 4; slot++) {
				if (this.currentNode.children[slot] == null) {
					this.currentNode.children[slot] = open;
					break;
				}
			}

			if (cost < open.pathCost) {
				open.pathCost = cost;
				open.totalCost = cost + open.estimate;
				open.parent = this.currentNode;
			}
			return;
		}

		QuadNode closed = null;
		for (int i = 0; i < closedList.size(); i++) {
			QuadNode node = (QuadNode) closedList.elementAt(i);
			if (x == node.x && y == node.y) {
				closed = node;
				break;
			}
		}

		if (closed != null) {
			for (int slot = 0; slot < 4; slot++) {
				if (this.currentNode.children[slot] == null) {
					this.currentNode.children[slot] = closed;
					break;
				}
			}

			if (cost < closed.pathCost) {
				closed.pathCost = cost;
				closed.totalCost = cost + closed.estimate;
				closed.parent = this.currentNode;
				this.closedList.removeElement(closed);
				this.openList.addElement(closed);
			}
		} else {
			QuadNode created;
			(created = new QuadNode(x, y)).parent = this.currentNode;
			created.pathCost = cost;
			created.estimate = Math.abs(this.goalNode.x - x)
					+ Math.abs(this.goalNode.y - y);
			created.totalCost = cost + created.estimate;
			this.openList.addElement(created);

			for (int slot = 0; slot < 4; slot++) {
				if (this.currentNode.children[slot] == null) {
					this.currentNode.children[slot] = created;
					return;
				}
			}
		}

	}

	private boolean isBlocked(int x, int y) {
		if (x < 0) {
			return false;
		} else if (x >= this.gameState.mapCols) {
			return false;
		} else if (y < 0) {
			return false;
		} else if (y >= this.gameState.mapRows) {
			return false;
		} else {
			byte tile;
			// Collision flags are stored row by row. With mapCols 20, tile (3,2) is at index
			// 2*20+3 = 43.
			if ((tile = this.gameState.collisionFlags[y
					* this.gameState.mapCols + x]) != 1 && tile != 2) {
				return false;
			} else {
				return true;
			}
		}
	}
}
