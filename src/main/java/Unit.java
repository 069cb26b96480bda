/*
 * Models one game actor, either a key-driven unit (category 0), an AI enemy (category 1) or an
 * animated prop, with its position held as 16.16 fixed-point world coordinates (worldX, worldY,
 * heightFixed) and mirrored as integer pixels in x, y and height. Each frame tick() branches on
 * category: category 0 runs physics plus zone and item checks, category 1 counts down its timers
 * and then runs updatePhysics and updateBehavior, and props only bob. Movement always goes through
 * the nine-entry keyState array: pressKey sets it for input, and the AI sets it through planMove
 * and setGoal. updatePhysics turns held keys into velocity, and sweepPath walks that motion in
 * small substeps, resolving tile collisions and calling moveWithCollision for contact, damage and
 * attack triggers. The map, the player, the unit lists and the projectile arrays are static data
 * shared through Maya and ShotPool.
 */
import javax.microedition.lcdui.Image;

public class Unit {
	private boolean hasTarget = false;
	public int level = 0;

	/**
	 * Virtual keys. Index 0 moves up, 1 right, 2 down and 3 left; updatePhysics honours only the
	 * first one held, checking in the order 0, 2, 3, 1.
	 */
	private boolean[] keyState = null;
	public int stunTime = 0;
	public boolean blocked = false;
	public boolean finished = false;
	public int zoneIndex = 0;
	public int itemId = 0;
	/**
	 * Counts down by delta in updatePhysics. While it is zero or above, isCoolingDown is true and
	 * takeDamage ignores hits, so it also serves as post-hit invulnerability.
	 */
	public int cooldown = 0;
	private boolean placed = false;

	public static final int MAX_CHARGE = 8;

	private int spawnCount = 0;
	/**
	 * Indices into the ShotPool arrays, with room for 8. The first slotLimit entries are kind-10
	 * shots made in configure, and any behaviour-2 extra shots follow them, so slotLimit plus
	 * extraSlots must not exceed 8.
	 */
	public int[] slotIds = null;
	private int slotCount = 0;
	public int slotLimit = 0;

	private boolean finalWave = false;
	public int exitIndex = 0;
	public int exitKind = 0;
	public int targetId = 0;
	/**
	 * 16.16 fixed point: x equals worldX >> 16 after each moving physics step, and setTilePos
	 * derives it as x << 16.
	 */
	public int worldX = 0;

	public int worldY = 0;

	/**
	 * Height above the ground in 16.16. It is subtracted from the drawn y and checked against
	 * frameHeight to decide whether a leaping unit can touch the player.
	 */
	public int heightFixed = 0;
	public int shockX = 0;

	public int shockY = 0;
	public int shockTime = 0;
	/**
	 * Flight bookkeeping for the typeId 1 leap. pathStep is elapsed time, pathLength is the total
	 * including windup, start and target are pixel positions, and delta is target minus start.
	 */
	private int pathStep = 0;
	private int pathLength = 0;
	private int startX = 0;
	private int startY = 0;
	private int targetX = 0;

	private int targetY = 0;
	private int deltaX = 0;
	private int deltaY = 0;
	public int idleTime = 0;
	/**
	 * Snapshot taken at the start of updatePhysics; hasMoved, checkGoalCross and sweepPath all
	 * compare the new position against it.
	 */
	public int prevWorldX = 0;
	public int prevWorldY = 0;

	private int prevHeightFixed = 0;
	public int x = 0;
	public int y = 0;
	public int height = 0;
	private boolean moving = false;
	public int aiMode = 0;
	public int behavior = 0;

	/**
	 * The attack gate actionThreshold is re-rolled from this as baseThreshold plus a jitter of
	 * -1024..+1023.
	 */
	private int baseThreshold = 0;
	private int actionTimer = 0;
	private int retargetTimer = 0;
	public int pushX = 0;
	public int pushY = 0;
	public int knockbackTime = 0;
	public boolean knockedBack = false;
	public boolean alreadyHit = false;
	public int halfWidth = 0;
	public int halfHeight = 0;
	public int facing = 0;

	public int category = 0;
	public int typeId = 0;
	public int frameWidth = 0;
	public int frameHeight = 0;

	private int animTick = 0;
	/**
	 * Roaming box in tile units. updateBounds centres it ±3 tiles around the placement and widens
	 * it to the whole map in gameMode 1; planMove, setGoal and moveToRandomSpot keep their goals
	 * inside it.
	 */
	private int minX = 0;
	private int maxX = 0;
	private int minY = 0;
	private int maxY = 0;
	/**
	 * Stored as the configured range times 278528, so a range of 1 reaches 4.25 pixels in 16.16.
	 */
	private int attackRange = 0;
	public int aimSpeed = 0;
	public Image image = null;
	/**
	 * World-space destination the AI is walking toward. goalX and goalY hold the current one-tile
	 * leg of that walk, which checkGoalCross snaps to.
	 */
	public int homeX = 0;

	public int homeY = 0;
	public int goalX = 0;

	public int goalY = 0;
	public int groupId = 0;

	public int lineId = 0;
	private int speed = 0;
	private int baseSpeed = 0;
	public int health = 0;
	public int maxHealth = 0;
	public int damage = 0;
	/**
	 * A value of 2 is set by placeAt and resetAttack, 3 by beginAttack for the windup and strike,
	 * and 4 by accumulateIdle; tick stops updating a unit once it reaches 4.
	 */
	public int state = 0;
	private int stateTime = 0;
	private int reloadTime = 0;

	private int reloadTimer = 0;
	public int commandTimer = 0;
	private boolean commanded = false;
	private boolean engaged = false;
	private int windupTime = 0;
	/**
	 * The attack gate: moveWithCollision starts an attack only once actionTimer reaches it, and
	 * behaviour 1 ends its charge at three quarters of it.
	 */
	private int actionThreshold = 0;
	public boolean attackPending = false;
	public boolean wasFacingRight = false;
	public boolean facesRight = false;
	public int attackCooldown = 0;
	public int lastDelta = 0;
	public int flashTime = 0;

	public static final int FLASH_TIME = 250;
	public static final int SCALE_BASE = 200;
	private boolean forced = false;
	private int tileCount = 0;
	/**
	 * typeToIndex maps a typeId to a row of typeFrameCounts; the constructor divides the image
	 * width by that count to get frameWidth.
	 */
	public static final byte[] typeToIndex = {1, 0, 1, 2, 3, 4, 12, 5, 6, 11, 8, 7, 13, 9, 10, 14, 15, 16, 17, 18, 19};
	public static final byte[] typeImages = {30, 26, 31, 28, 32, 27, 35, 22, 33, 3, 23, 34, 29, 36, 37, 38, 39, 44, 45, 20};
	private static final byte[] typeFrameCounts = {6, 7, 2, 4, 12, 6, 5, 23, 7, 23, 19, 5, 6, 7, 4, 3, 4, 5, 5, 4};
	private static final byte DEFAULT_TYPE = 11;

	public boolean isAlive() {
		return health > 0;
	}

	/**
	 * Takes pixel coordinates and derives the fixed-point world position from them by shifting
	 * left by 16.
	 */
	public void setTilePos(int x, int y) {
		this.x = x;
		this.y = y;
		worldY = this.y << 16;
		worldX = this.x << 16;
	}

	/**
	 * The key and slot arrays become null, so clearKeys, pressKey and configure would throw
	 * afterwards; call it only when discarding the unit.
	 */
	public void releaseResources() {
		keyState = null;
		slotIds = null;
		image = null;
		System.gc();
		Thread.yield();
	}

	/**
	 * health starts at 1 so the unit counts as alive before configure, and flashTime starts at
	 * -500 so no hit flash shows at first. The sprite strip is split into frameCount equal frames,
	 * and that count is picked by category and typeId.
	 */
	public Unit(int category, int typeId, Image image) {
		this.category = category;
		speed = 19;
		health = 1;
		flashTime = -500;
		height = 0;
		idleTime = 0;
		shockTime = 0;
		// Category 0 keeps the default of 18 frames. Category 2 types below 11 use 11 frames,
		// because computeFrame shows frame typeId for them; types 11 to 15 read table entries 16
		// to 20.
		byte frameCount = 18;
		this.image = image;
		frameHeight = image.getHeight();
		if (this.category != 0) {
			this.typeId = typeId;
			if (this.category == 2) {
				if (typeId < 11)
					frameCount = 11;
				else if (typeId == 11)
					frameCount = typeFrameCounts[typeToIndex[16]];
				else if (typeId == 12)
					frameCount = typeFrameCounts[typeToIndex[17]];
				else if (typeId == 13)
					frameCount = typeFrameCounts[typeToIndex[18]];
				else if (typeId == 14)
					frameCount = typeFrameCounts[typeToIndex[19]];
				if (typeId == 15)
					frameCount = typeFrameCounts[typeToIndex[20]];
			} else {
				frameCount = typeFrameCounts[typeToIndex[this.typeId]];
			}
		}

		heightFixed = (height << 16);
		// frameWidth must be set before setSizePercent on the lines below, which derives the
		// hitbox and tileCount from it. For example, a 198-pixel strip with 11 frames gives 18.
		frameWidth = image.getWidth() / frameCount;
		keyState = new boolean[9];
		clearKeys();
		itemId = -1;
		blocked = false;
		finished = false;
		setSizePercent(50);
		animTick = 0;
		stunTime = 0;
		facing = 2;
		slotIds = new int[8];
		slotCount = 0;
	}

	/**
	 * halfWidth = frameWidth * percent / 200, so 100 percent gives a hitbox half the size of the
	 * frame and 50 percent gives a quarter. tileCount is the hitbox width rounded up to whole
	 * tiles. With frameWidth 40, 50 percent and a tile size of 16: the half width is 10 pixels,
	 * the span is 20, 20/16 = 1, and the remainder of 4 bumps it to 2.
	 */
	private void setSizePercent(int sizePercent) {
		halfWidth = frameWidth * sizePercent / 200;
		halfHeight = frameHeight * sizePercent / 200;
		halfWidth <<= 16;
		halfHeight <<= 16;
		// Shifting the fixed-point half width right by 15 instead of 16 doubles it, which gives
		// the full hitbox width in pixels.
		int halfSpan = halfWidth >> 15;
		tileCount = halfSpan / Maya.tileSize;
		if (tileCount == 0)
			tileCount = 1;
		if (halfSpan % Maya.tileSize != 0)
			tileCount++;
	}

	/**
	 * Tile coordinates become pixels offset by 8 into the tile. updateBounds then builds the
	 * roaming box around that point and starts the first AI move.
	 */
	public void placeAt(int groupId, int lineId, int tileX, int tileY) {
		state = 2;
		stateTime = 0;
		attackCooldown = 0;
		engaged = false;
		commandTimer = 0;
		this.groupId = groupId;
		this.lineId = lineId;
		setTilePos(tileX
				* Maya.tileSize + 8, tileY * Maya.tileSize + 8);
		updateBounds();
	}

	/**
	 * These sensor points are fixed-point offsets scaled by the frame size, where shots are
	 * spawned: sensorLeft and sensorTop for typeId 2, sensorBack and sensorLow for 7, and
	 * sensorFront and sensorHigh for 8.
	 */
	private int sensorLeft() {
		return worldX + frameWidth * 65536 * 16 / 34 + 0;
	}

	private int sensorTop() {
		return worldY - frameHeight * 56173;
	}

	/**
	 * Mirrors the forward offset by facesRight, so the shot appears on the side the unit faces.
	 */
	private int sensorFront() {
		if (facesRight) {
			return worldX + (frameWidth << 16) * 8 / 21;
		}
		return worldX - (frameWidth << 16) * 8 / 21;
	}

	private int sensorHigh() {
		return worldY - (frameHeight << 16) * 19 / 22;
	}

	private int sensorBack() {
		return worldX - (frameWidth << 16) * 9 / 20;
	}

	private int sensorLow() {
		return worldY - (frameHeight << 16) * 9 / 10 - heightFixed;
	}

	/**
	 * The speed argument is used only in gameMode 1; otherwise the speed is 3, or 0 on stage 24.
	 * baseSpeed keeps it so resetAttack can undo the charge boost. Must run after the constructor,
	 * because it fills slotIds.
	 */
	public void configure(int speed, int damage, int health, int aiMode, int windupTime, int behavior, int attackRange, int aimSpeed, int baseThreshold, int reloadTime, int extraSlots, int slotLimit, int extraKind,
			int shotSpeed, int sizePercent, int level) {
		this.speed = 3;
		cooldown = 0;
		if (Maya.stage == 24)
			this.speed = 0;
		if (Maya.gameMode == 1) {
			this.speed = speed;
		}
		baseSpeed = this.speed;
		this.level = level;
		this.damage = damage;
		this.health = health;
		maxHealth = this.health;
		this.windupTime = windupTime;
		this.aiMode = aiMode;
		this.behavior = behavior;
		this.baseThreshold = baseThreshold;
		// Jitter from Maya.randomInt() & 2047 minus 1024: with a baseThreshold of 3000 the gate
		// lands between 1976 and 5047.
		actionThreshold = baseThreshold + (Maya.randomInt() & 2047) - 1024;
		this.reloadTime = reloadTime;
		slotCount = 0;
		hasTarget = false;
		this.slotLimit = slotLimit;
		if (slotLimit > 0) {
			// Orbiting kind-10 shots start evenly spaced along their path: 4 slots give travelled
			// values of 0, 4096, 8192 and 12288.
			int spacing = 16384 / slotLimit;
			for (int idx = 0; idx < slotLimit; idx++) {
				slotIds[slotCount] = ShotPool.spawn(10);
				int shot = slotIds[slotCount];
				ShotPool.speed[shot] = shotSpeed;
				ShotPool.travelled[shot] = spacing * idx;
				slotCount++;
			}
		}
		// Extra shots, and shot damage copied in as a byte, exist only for behaviour 2, the ranged
		// attacker.
		if (behavior == 2) {
			for (int idx = 0; idx < extraSlots; idx++) {
				slotIds[slotCount++] = ShotPool.spawn(extraKind);
			}
			for (int idx = 0; idx < slotCount; idx++)
				ShotPool.damage[slotIds[idx]] = (byte) this.damage;
		}
		// aiMode 0 starts its timer at baseThreshold instead of 0, which puts it within the ±1024
		// jitter of its first attack check.
		if (this.aiMode == 0)
			actionTimer = baseThreshold;
		this.attackRange = attackRange * 278528;
		this.aimSpeed = aimSpeed;
		setSizePercent(sizePercent);
		retargetTimer = 1000;
		clearKeys();
		// A zero-delta behaviour pass applies type-specific setup, such as parking the typeId 2
		// shot or setting the bob height, without advancing any timer.
		updateBehavior(0);
	}

	/**
	 * Also resets home to the current position, so the returnHome call at the end picks the first
	 * destination from here.
	 */
	public void updateBounds() {
		int tileX = toTileX(worldX);
		int tileY = toTileY(worldY);
		minX = tileX - 3;
		maxX = tileX + 3;
		minY = tileY - 3;
		maxY = tileY + 3;
		homeX = worldX;
		homeY = worldY;
		if (Maya.gameMode == 1) {
			minX = 1;
			minY = 3;
			maxX = Maya.mapWidth - 2;
			maxY = Maya.mapHeight - 2;
		}
		returnHome();
	}

	/**
	 * Takes fixed-point world coordinates despite its name; x and y keep their old values until a
	 * physics step in which the unit moves.
	 */
	public void setPositionPixels(int worldX, int worldY) {
		this.worldX = worldX;
		this.worldY = worldY;
		homeX = this.worldX;
		homeY = this.worldY;
	}

	/**
	 * Picks a destination tile in the roaming box and snaps it to a horizontal run of tileCount
	 * free tiles. spanX and spanY must be non-zero (at least 2 in the quadrant branch), since they
	 * are used as modulus divisors.
	 */
	public void moveToRandomSpot() {
		int spanX = maxX - minX;
		int spanY = maxY - minY;
		int newTileX;
		int newTileY;
		if (aiMode != 0 && Maya.gameMode != 0) {
			// Pick a quadrant of the home area, preferring the side away from the player
			int stepX = 0;
			int stepY = 0;
			int halfW = spanX >> 1;
			int halfH = spanY >> 1;
			int playerRight = 0;
			int playerDown = 0;
			int centerX = (minX + halfW) * (Maya.tileSize << 16);
			int centerY = (minY + halfH) * (Maya.tileSize << 16);
			Unit player = Maya.player;
			if (player.worldX > centerX) {
				playerRight = 1;
			}
			if (player.worldY > centerY) {
				playerDown = 1;
			}
			int unitRight = 0;
			int unitDown = 0;
			if (worldX > centerX)
				unitRight = 1;
			if (worldY > centerY)
				unitDown = 1;
			int altStepX = -unitRight + 1;
			int altStepY = -unitDown + 1;
			// stepX and stepY choose the half of the box, 0 or 1. If the unit and the player are
			// on different horizontal halves, the unit keeps its column half and swaps its row
			// half. Example: the unit is in the left half with the player on the right, so stepX
			// is 0 and stepY becomes the row half the unit is not in.
			if (unitRight != playerRight) {
				stepX = unitRight;
				stepY = altStepY;
			} else if (unitDown != playerDown) {
				stepY = unitDown;
				stepX = altStepX;
			} else {
				// Unit and player share a quadrant: each axis flips on a coin toss, and if neither
				// flipped, one axis is forced to flip so the unit always changes quadrant.
				int flip = 0;
				if ((Maya.randomInt() & 1) == 0) {
					flip = 1;
					stepX = altStepX;
				}
				if ((Maya.randomInt() & 1) == 0) {
					flip = 1;
					stepY = altStepY;
				}
				if (flip == 0)
					if ((Maya.randomInt() & 1) == 0) {
						stepX = altStepX;
					} else {
						stepY = altStepY;
					}
			}
			int offsetX = Maya.randomInt() % halfW;
			int offsetY = Maya.randomInt() % halfH;
			int cellX = offsetX + halfW * stepX;
			int cellY = offsetY + halfH * stepY;
			newTileX = cellX + minX;
			newTileY = cellY + minY;
		} else {
			newTileX = Maya.randomInt() % spanX + minX;
			newTileY = Maya.randomInt() % spanY + minY;
		}
		byte[] map = Maya.mapTiles;
		int mapWidth = Maya.mapWidth;
		int side = 0;
		if (newTileY >= 0 && newTileX >= 0 && newTileX < mapWidth && newTileY < Maya.mapHeight) {
			int index = newTileY * mapWidth + newTileX;
			int found = 0;
			int count = 0;
			int cursor = index;
			int scanX = newTileX;
			// Scans left from the chosen tile, counting free tiles; the first blocked tile ends
			// the scan by driving scanX below zero. Success leaves newTileX on the leftmost tile
			// of the run, with side 2.
			while (scanX >= 0 && found == 0) {
				if (getTileType(map[cursor]) == 0) {
					count++;
					if (count == tileCount) {
						newTileX = scanX;
						found = 1;
						side = 2;
					}
				} else {
					scanX = -1;
				}
				scanX--;
				cursor--;
			}
			if (found == 0) {
				int runLength = 0;
				int cursor2 = index;
				scanX = newTileX;
				// Same scan to the right. Setting scanX to 10000 ends it at a wall, and success
				// marks newTileX as the rightmost tile with side 1.
				while (scanX < mapWidth && found == 0) {
					if (getTileType(map[cursor2]) == 0) {
						runLength++;
						if (runLength == tileCount) {
							newTileX = scanX;
							found = 1;
							side = 1;
						}
					} else {
						scanX = 10000;
					}
					scanX++;
					cursor2++;
				}
			}
			// In gameMode 1, aiMode 3 scans again without stopping at walls: a blocked tile only
			// resets the run count, so a run beyond the wall can be found.
			if (found == 0 && Maya.gameMode == 1 && aiMode == 3) {
				int cursor3 = index;
				int runLength = 0;
				scanX = newTileX;
				while (scanX >= 0 && found == 0) {
					if (getTileType(map[cursor3]) == 0) {
						runLength++;
						if (runLength == tileCount) {
							newTileX = scanX;
							found = 1;
							side = 2;
						}
					} else {
						runLength = 0;
					}
					scanX--;
					cursor3--;
				}
				if (found == 0) {
					int run = 0;
					int cursor4 = index;
					scanX = newTileX;
					while (scanX < mapWidth && found == 0) {
						if (getTileType(map[cursor4]) == 0) {
							run++;
							if (run == tileCount) {
								newTileX = scanX;
								found = 1;
								side = 1;
							}
						} else {
							run = 0;
						}
						scanX++;
						cursor4++;
					}
				}
			}
		}
		int centerY = newTileY * (Maya.tileSize << 16) + (Maya.tileSize << 15);
		int centerX = newTileX * (Maya.tileSize << 16);
		int targetX;
		// Side 0 aims at the tile centre. Side 2 puts the hitbox's left edge on the run's left
		// edge, and side 1 puts its right edge on the right edge of the run's last tile.
		if (side == 0) {
			targetX = centerX + (Maya.tileSize << 15);
		} else if (side == 2) {
			targetX = centerX + halfWidth;
		} else {
			targetX = centerX - (halfWidth - (Maya.tileSize << 16));
		}
		// placed stops collidesWithUnit, reached again through moveTo and planMove, from calling
		// back into this method during the same tick; tick clears it each frame.
		placed = true;
		// In the timed-command window the unit jumps straight to the target, and commanded marks
		// the window as used so it happens only once.
		if (aiMode == 3 && isTimedCommand()) {
			worldX = targetX;
			worldY = centerY;
			commanded = true;
		}
		moveTo(targetX, centerY);
	}

	/**
	 * The 2000 cooldown keeps handleNearbyUnit from re-acquiring a target right away and makes
	 * takeDamage ignore hits for that long.
	 */
	public void clearTarget() {
		targetId = -1;
		cooldown = 2000;
	}

	public boolean isCoolingDown() {
		return cooldown >= 0;
	}

	public void clearKeys() {
		for (int i = 0; i < 9; i++) {
			keyState[i] = false;
		}
	}

	/**
	 * Also used by the AI through planMove and setGoal, so a stunned or input-locked enemy gets no
	 * new key. Facing is recomputed from all keys held, with left winning over up, then right,
	 * then down; facesRight changes only on horizontal keys.
	 */
	public void pressKey(int key) {
		if (Maya.isInputLocked() || stunTime > 0) {
			return;
		}
		keyState[key] = true;
		if (keyState[3]) {
			facesRight = false;
			facing = 0;
		} else if (keyState[0]) {
			facing = 1;
		} else if (keyState[1]) {
			facesRight = true;
			facing = 3;
		} else if (keyState[2]) {
			facing = 2;
		}
	}

	public int getFrameIndex() {
		return computeFrame();
	}

	/**
	 * Returns the sprite frame for the current state. Bit 256 marks the right-facing variant, with
	 * the frame number in the low bits.
	 */
	private int computeFrame() {
		int frame = 0;
		if (category == 0 || (category == 1 && typeId == 11))
			if (Maya.freezeTime > 0)
				frame = 17;
			else if (Maya.restTime > 0) {
				frame = 10;
				// During rest, the unit turns to face down for the final 1500 time units, or at
				// once if it already faces down.
				if (facing == 2 || Maya.restTime < 1500) {
					facing = 2;
					frame = 17;
				}
			} else if (!isAlive()) {
				frame = 16;
				if (stunTime > 1333)
					frame = 15;
			} else if (knockbackTime == 0 || !knockedBack) {
				if (facing == 3) {
					frame = 256;
				} else {
					frame = facing * 5;
				}
				if (hasMoved()) {
					// animTick * 569 >> 16 advances once about every 115 ticks, and & 3 makes a
					// four-phase walk cycle of +1, +0, +2, +0. Example: animTick 200 gives 113800
					// >> 16 = 1, which shows the base frame.
					int sub = animTick * 569 >> 16 & 3;
					if (sub == 0) {
						frame++;
					} else if (sub == 2) {
						frame += 2;
					}
				}
			} else {
				// Knockback pose: frame offset 3, then 4 once less than 150 of knockbackTime
				// remain.
				int sub = 3;
				if (knockbackTime < 150)
					sub = 4;
				if (facing == 3) {
					frame = 256 + sub;
				} else {
					frame = facing * 5 + sub;
				}
			}
		else if (category == 1) {
			if (typeId == 0 || typeId == 2) {
				frame = 0;
				if (typeId == 0)
					frame = 1 + (Maya.clock >> 9 & 1);
				if (hasMoved()) {
					frame = 3 + (animTick >> 7 & 1);
				} else if (typeId == 2 && stateTime > windupTime << 1) {
					frame = 0;
				} else if (stateTime > windupTime) {
					frame = 6;
				} else if (stateTime > windupTime * 2 / 3) {
					frame = 5;
				} else if (stateTime > windupTime / 3) {
					frame = 4;
				}
				if (typeId != 2 && facesRight)
					frame |= 256;
			} else if (typeId == 12) {
				if (state == 3) {
					if (engaged) {
						frame = 2 + Math.abs(stateTime / 100) % 3;
					} else {
						frame = 5 + (stateTime >> 7 & 1);
					}
				} else {
					frame = 0 + (Maya.clock >> 10 & 1);
				}
				if (typeId != 2 && facesRight)
					frame |= 256;
			} else if (typeId == 10) {
				if (stunTime > 0)
					return 0;
				// Over the last 1000 of commandTimer, the frames run 4, 5, 6, 6, 5, 4 in sixths.
				if (commandTimer > 0 && commandTimer <= 1000) {
					if (commandTimer > 833) {
						frame = 4;
					} else if (commandTimer > 666) {
						frame = 5;
					} else if (commandTimer > 500) {
						frame = 6;
					} else if (commandTimer > 333) {
						frame = 6;
					} else if (commandTimer > 166) {
						frame = 5;
					} else {
						frame = 4;
					}
				} else if (stateTime > windupTime >> 1) {
					frame = 2;
					if (stateTime > windupTime)
						frame = 3;
				} else {
					frame = 0 + (Maya.clock >> 9 & 1);
				}
			}
			if (typeId == 8) {
				if (hasMoved()) {
					frame = 2 + (animTick >> 7 & 1);
				} else if (stateTime > windupTime >> 1) {
					frame = 4;
				} else {
					frame = 0 + (animTick >> 8 & 1);
				}
				if (facesRight) {
					frame |= 256;
				}
			} else if (typeId == 1) {
				frame = 0;
				if (state == 3) {
					frame = 3;
					// After the windup, the leap alternates frames 4 and 5 about every 160 time
					// units of pathStep.
					if (pathStep > windupTime) {
						frame = 4 + (pathStep * 409 >> 16 & 1);
					}
				} else if (hasMoved()) {
					frame = 1 + (animTick * 728 >> 16 & 1);
				}
			} else if (typeId == 3) {
				if (state == 3)
					return 0;
				return (Maya.gameMode == 0 && (animTick & 2047) < 256) ? 0 : 1;
			}
			if (typeId == 7) {
				if (stunTime > 0)
					return 0;
				if (commandTimer > 0 && commandTimer <= 1000) {
					if (commandTimer > 833)
						return 3;
					if (commandTimer > 666)
						return 4;
					if (commandTimer > 500)
						return 5;
					if (commandTimer > 333)
						return 5;
					return (commandTimer <= 166) ? 3 : 4;
				}
				if (stateTime > windupTime >> 1)
					return 2;
				return 0 + (Maya.clock >> 8 & 1);
			}
			if (typeId == 4) {
				if (stunTime > 0)
					return 0;
				if (state == 3) {
					frame = 2;
					if (stateTime > windupTime >> 1) {
						frame = 3;
					}
				} else {
					frame = 0 + (Maya.clock >> 6 & 1);
				}
			} else if (typeId == 9) {
				if (stunTime > 0)
					return 0;
				if (stateTime > windupTime >> 1) {
					frame = 4;
				} else if (hasMoved()) {
					frame = 2 + (Maya.clock >> 8 & 1);
				} else {
					frame = 0 + (Maya.clock >> 8 & 1);
				}
				if (facesRight)
					frame |= 256;
			} else if (typeId == 5 || typeId == 6) {
				frame = 0 + (animTick >> 8 & 1);
				if (state == 3) {
					frame = 4;
					if (stateTime > windupTime >> 1) {
						frame = 5;
					}
				} else if (hasMoved()) {
					frame = 2 + (animTick >> 7 & 1);
				}
				if (facesRight) {
					frame |= 256;
				}
			}
		} else if (category == 2) {
			// Category 2 below typeId 11 uses a fixed frame equal to its typeId. The higher types
			// animate from Maya.clock or from game-wide values such as progress, riseTime and
			// chargeTime.
			if (typeId < 11) {
				frame = typeId;
			} else if (typeId == 11) {
				if (Maya.progress >= 25)
					return 2;
				return 0 + (Maya.clock >> 9 & 1);
			} else if (typeId == 12) {
				if (Maya.riseTime == 0)
					return 0 + (Maya.clock >> 9 & 1);
				return 2 + (Maya.clock >> 7 & 1);
			} else if (typeId == 10) {
				int charge = Maya.chargeTime;
				if (charge < 3000) {
					if (charge < 1500)
						return 0;
					return Maya.clock >> 5 & 1;
				}
				return 2 + (Maya.clock >> 8 & 1);
			} else if (typeId == 14)
				return Math.abs(Maya.clock >> 7) % 5;
			else if (typeId == 13)
				return Math.abs(Maya.clock >> 7) % 5;
			else if (typeId == 15) {
				return Math.abs(Maya.clock >> 7) % 4;
			}
		}
		return frame;
	}

	/**
	 * Top-left drawing position: x is the sprite's horizontal centre and y is its feet, raised by
	 * height; categories 0 and 1/typeId 12 are nudged down by 3 and 4 pixels.
	 */
	public int getScreenX() {
		return x - (frameWidth >> 1);
	}

	public int getScreenY() {
		if (category == 0)
			return y - frameHeight - height + 3;
		if (category == 1 && typeId == 12)
			return y - frameHeight - height + 4;
		return y - frameHeight - height;
	}

	/**
	 * Integer division truncates toward zero, so a small negative position still maps to tile 0.
	 */
	public static int toTileX(int pos) {
		return pos / (Maya.tileSize << 16);
	}

	public static int toTileY(int pos) {
		return pos / (Maya.tileSize << 16);
	}

	/**
	 * Returns how much of this delta fell inside the knockback. With 50 left and delta 80 it
	 * returns 50 and clears the knockback; with 300 left it returns the full 80. Category 1 units
	 * with a non-zero behaviour re-plan when it ends.
	 */
	private int consumeKnockback(int delta) {
		int consumed = 0;
		if (knockbackTime > 0) {
			consumed = knockbackTime;
			knockbackTime -= delta;
			if (knockbackTime < 0) {
				knockbackTime = 0;
				if (category == 1 && behavior != 0) {
					returnHome();
				}
			} else {
				consumed -= knockbackTime;
			}
		}
		return consumed;
	}

	/**
	 * Order matters: timers and the prev snapshot come first, then key velocity, knockback, the
	 * attack state machine, and finally collision sweep and pixel sync.
	 */
	public void updatePhysics(int delta, byte[] map) {
		int bounceTime = 0;
		int vx = 0;
		int vy = 0;
		flashTime -= delta;
		cooldown -= delta;
		prevWorldX = worldX;
		prevWorldY = worldY;
		prevHeightFixed = heightFixed;
		if (stunTime <= 0) {
			if (keyState[0]) {
				moving = true;
				// Velocity is speed * 272 fixed-point units per time unit: speed 3 gives 816,
				// about 1/80 of a pixel.
				vy = -speed * 272;
			} else if (keyState[2]) {
				moving = true;
				vy = speed * 272;
			} else if (keyState[3]) {
				moving = true;
				vx = -speed * 272;
			} else if (keyState[1]) {
				moving = true;
				vx = speed * 272;
			}
			worldX += vx * delta;
			worldY += vy * delta;
		}
		int knock = consumeKnockback(delta);
		if (knock > 0) {
			// The push is added to vx and vy so checkGoalCross can turn the overshoot into time.
			vx += pushX;
			vy += pushY;
			worldX += knock * pushX;
			worldY += knock * pushY;
		}
		if (state == 3 && stunTime <= 0) {
			stateTime += delta;
			reloadTimer -= delta;
			// After the windup, the first strike depends on behaviour: 0 hits once through engage;
			// 2 fires a shot each time reloadTimer runs out until attackWithSlots sets engaged; 1
			// (other than typeId 1) marks itself engaged and re-plans its route.
			if (stateTime >= windupTime) {
				if (!engaged) {
					if (behavior == 0) {
						engaged = true;
						engage();
					} else if (behavior == 2 && reloadTimer <= 0) {
						attackWithSlots();
						if (finalWave) {
							reloadTimer = 1000;
						} else {
							reloadTimer = reloadTime;
						}
					} else if (behavior == 1 && typeId != 1) {
						engaged = true;
						returnHome();
					}
				} else if (typeId != 2) {
					if (behavior == 1) {
						if (typeId != 1 && stateTime >= actionThreshold - (actionThreshold >> 2)) {
							resetAttack();
							if (typeId == 3) {
								aiMode = 2;
								clearKeys();
							}
						}
					} else if (stateTime >= windupTime + (windupTime >> 1)) {
						resetAttack();
						if (behavior == 0) {
							if (typeId == 0) {
								moveToRandomSpot();
							} else {
								returnHome();
							}
						} else if (aiMode == 3) {
							moveToRandomSpot();
							commandTimer = actionThreshold - 1000;
							commanded = false;
						} else {
							moveToRandomSpot();
						}
					}
				}
			}
		}
		if (hasMoved()) {
			int mapWidth = Maya.mapWidth;
			int mapHeight = Maya.mapHeight;
			if (category == 1) {
				bounceTime = checkGoalCross(vx, vy);
				// The else-if chain clamps at most one map edge per step, checking top, left,
				// bottom and right in that order.
				if (worldY < 0) {
					worldY = 0;
				} else if (worldX < 0) {
					worldX = 0;
				} else {
					int limitY = mapHeight * (Maya.tileSize << 16);
					if (worldY >= limitY) {
						worldY = limitY - 1;
					} else {
						int limitX = mapWidth * (Maya.tileSize << 16);
						if (worldX >= limitX)
							worldX = limitX - 1;
					}
				}
				if (heightFixed < 0)
					heightFixed = 0;
			} else if (Maya.gameMode == 1 && !keyState[2]) {
				int limitY = mapHeight * (Maya.tileSize << 16);
				if (worldY >= limitY)
					worldY = limitY - 1;
			}
			animTick += delta;
			sweepPath(map, mapWidth, mapHeight);
			x = worldX >> 16;
			y = worldY >> 16;
			height = heightFixed >> 16;
			// Spend the time left over after reaching a goal on a second step
			if (bounceTime > 0) {
				animTick -= bounceTime;
				updatePhysics(bounceTime, map);
			}
		} else if (category == 1 && stunTime <= 0) {
			// A stationary enemy counts animTick down below zero. After 1000 units stuck outside
			// an attack it re-plans, and moveWithCollision still runs so it can attack from where
			// it stands.
			if (animTick > 0)
				animTick = 0;
			animTick -= delta;
			if (animTick < -1000 && state != 3) {
				animTick = 0;
				returnHome();
			}
			moveWithCollision(worldX, worldY, heightFixed);
		}
	}

	public void resetAttack() {
		// spawnCount restarts at slotLimit, so one attack fires slotCount - slotLimit extra shots.
		// With 2 orbit slots and 3 extras, three shots fire before spawnCount reaches 5 and
		// engaged is set.
		spawnCount = slotLimit;
		speed = baseSpeed;
		actionTimer = 0;
		state = 2;
		engaged = false;
		stateTime = 0;
		actionThreshold = baseThreshold + (Maya.randomInt() & 2047) - 1024;
	}

	private void updateBehavior(int delta) {
		if (typeId == 2) {
			int slot = slotIds[0];
			// While shot 0 is inactive (state 0) it is held at the sensor point; the attack ends
			// once the windup has passed.
			if (ShotPool.state[slot] == 0) {
				ShotPool.setPosition(sensorLeft(), sensorTop(), slot);
				if (stateTime >= windupTime) {
					resetAttack();
					returnHome();
				}
			}
		} else if (typeId == 1) {
			shockTime -= delta * 5;
			if (state == 3) {
				int x1 = startX;
				int y1 = startY;
				// After the windup the leap interpolates linearly from start to target. The height
				// follows Maya.sin with a phase going from 0 to 256 over the flight, scaled by
				// four frame heights.
				int travel = pathStep - windupTime;
				if (travel > 0) {
					int total = pathLength - windupTime;
					x1 += deltaX * travel / total;
					y1 += deltaY * travel / total;
					heightFixed = Maya.sin((travel << 8) / total) * (frameHeight * 2 * 2);
					height = heightFixed >> 16;
				}
				x = x1;
				y = y1;
				worldX = x1 << 16;
				worldY = y1 << 16;
				pathStep += delta;
				// On landing the unit snaps exactly to the target, ends the attack and starts a
				// shockwave at the landing point.
				if (pathStep >= pathLength) {
					x = targetX;
					y = targetY;
					worldX = targetX << 16;
					worldY = targetY << 16;
					clearKeys();
					resetAttack();
					startShock();
					heightFixed = 0;
					height = 0;
				}
				Unit player = Maya.player;
				// A player within 31 pixels on both axes of a live shock is stunned for 2080 units
				// and loses held keys. shockTime drains at 5 times delta, so 1200 lasts 240 units.
				if (shockTime > 0 && player.isAlive() && Math.abs(shockX - player.x) < 31 && Math.abs(shockY - player.y) < 31) {
					player.stunTime = 2080;
					player.clearKeys();
				}
			}
		} else if (typeId == 0) {
			height = 0;
			heightFixed = 0;
			if (stateTime > windupTime >> 1) {
				height = frameHeight >> 3;
				heightFixed = height << 16;
			}
		} else if (aiMode == 3 && state != 3 && commandTimer > 0) {
			// In aiMode 3 the unit stands still over the last 1000 of commandTimer, and relocates
			// once the window from 0 to 500 opens.
			if (commandTimer <= 1000) {
				clearKeys();
			}
			if (isTimedCommand()) {
				moveToRandomSpot();
			}
			commandTimer -= delta;
		}
		if (typeId == 3 || typeId == 4 || typeId == 12 || typeId == 7) {
			updateJump(1);
		}
	}

	private void startShock() {
		shockTime = 1200;
		shockX = x;
		shockY = y;
	}

	/**
	 * zoneData holds six bytes per zone: tile x, tile y, kind, and at offset 5 the progress
	 * needed. The box is 22 pixels square, or 14 by 18 for kinds 5 and up, centred in its tile.
	 * zoneIndex != i reports a zone only when it differs from the last one entered.
	 */
	private void checkZones() {
		for (int i = 0; i < Maya.zoneCount; i++) {
			if (Maya.zoneFlags[Maya.stage * 6 + i] == 1 && Maya.zoneData[i * 6 + 5] <= Maya.progress) {
				byte kind = Maya.zoneData[i * 6 + 2];
				int zoneW = 1441792, zoneH = 1441792;
				if (kind >= 5) {
					zoneW = 917504;
					zoneH = 1179648;
				}
				int zoneLeft = Maya.zoneData[i * 6 + 0] * (Maya.tileSize << 16)
						+ ((Maya.tileSize << 16) - zoneW >> 1);
				int zoneTop = Maya.zoneData[i * 6 + 1] * (Maya.tileSize << 16)
						+ ((Maya.tileSize << 16) - zoneH >> 1);
				if (worldX < zoneLeft + zoneW && worldX > zoneLeft && worldY < zoneTop + zoneH
						&& worldY > zoneTop && zoneIndex != i
						&& (Maya.zoneData[i * 6 + 2] != 3 || Maya.upgrades[Maya.upgradeIndex] < 3)) {
					zoneIndex = i;
					return;
				}
			}
		}
	}

	/**
	 * itemData holds ten-byte records: an active flag, a tile rectangle at offsets 1 to 4, the
	 * item id, a level range, a mission flag, and at offset 9 a flag choosing per-stage progress
	 * over global progress. A pickup writes -1 to the flag so it happens once, and only the first
	 * match is taken per call.
	 */
	private void checkItems() {
		int index = 0;
		int tileX = x / Maya.tileSize;
		int tileY = y / Maya.tileSize;
		byte[] itemData = Maya.itemData;
		int itemCount = itemData.length / 10;
		for (int n = 0; n < itemCount; n++) {
			boolean checkGlobal = true;
			int currentLevel = Maya.progress;
			byte minLevel = itemData[index + 6];
			byte maxLevel = itemData[index + 7];
			if (itemData[index + 9] == 1) {
				checkGlobal = false;
				currentLevel = Maya.stageProgress[Maya.stage];
			}
			if (itemData[index] == 1 && currentLevel >= minLevel && currentLevel <= maxLevel) {
				byte itemX = itemData[index + 1];
				byte itemY = itemData[index + 2];
				byte itemW = itemData[index + 3];
				byte itemH = itemData[index + 4];
				if (tileX >= itemX && tileX < itemX + itemW && tileY >= itemY
						&& tileY < itemY + itemH) {
					itemId = itemData[index + 5] & 0xFF;
					itemData[index] = -1;
					if (itemData[index + 8] == 1) {
						Maya.completeMission(checkGlobal);
					}
					return;
				}
			}
			index += 10;
		}
	}

	/**
	 * True only inside the 0..500 window of commandTimer, before moveToRandomSpot has used it.
	 */
	public boolean isTimedCommand() {
		return !commanded && commandTimer < 500 && commandTimer > 0;
	}

	/**
	 * Detects that the goal line was crossed between the prev and current positions and snaps onto
	 * it. The overshoot divided by velocity is the leftover time: 4080 past the goal at vx 816
	 * returns 5.
	 */
	int checkGoalCross(int vx, int vy) {
		int hitTime = 0;
		if ((prevWorldX < goalX && worldX >= goalX) || (prevWorldX > goalX && worldX <= goalX)) {
			if (vx != 0) {
				hitTime = Math.abs((worldX - goalX) / vx);
			}
			worldX = goalX;
			if (!rollRetarget()) planMove();
		} else if ((prevWorldY > goalY && worldY <= goalY)
				|| (prevWorldY < goalY && worldY >= goalY)) {
			if (vy != 0) {
				hitTime = Math.abs((worldY - goalY) / vy);
			}
			worldY = goalY;
			if (!rollRetarget()) planMove();
		}
		return hitTime;
	}

	/**
	 * In gameMode 0 a coin toss makes the unit stop and wait out retargetTimer, after which tick
	 * picks a new spot, instead of taking the next leg.
	 */
	private boolean rollRetarget() {
		if (Maya.gameMode == 0 && (Maya.randomInt() & 1) == 0) {
			retargetTimer = 1000 + Maya.randomInt() % 1000;
			clearKeys();
			return true;
		}
		return false;
	}

	/**
	 * Another unit in a different group within 4.25 pixels (278528) on both axes makes this one
	 * choose a new destination. It is skipped while placed, which prevents recursion through
	 * moveToRandomSpot.
	 */
	private boolean collidesWithUnit() {
		if (!placed) {
			int count = Maya.unitCount;
			for (int index = 0; index < count; index++) {
				Unit other = Maya.units[index];
				if (groupId != other.groupId && Math.abs(worldX - other.worldX) < 278528
						&& Math.abs(worldY - other.worldY) < 278528) {
					moveToRandomSpot();
					return true;
				}
			}
			return false;
		}
		return false;
	}

	/**
	 * Takes one tile-sized leg toward home along the axis with the larger distance. From tile 5
	 * heading right, goalX becomes the centre of tile 6, capped at homeX. A leg that would leave
	 * the roaming box picks a new spot instead.
	 */
	private void planMove() {
		if (!collidesWithUnit())
			if (worldX == homeX && worldY == homeY) {
				returnHome();
			} else {
				clearKeys();
				if (!forced) {
					int dx = homeX - worldX;
					int dy = homeY - worldY;
					if (Math.abs(dx) > Math.abs(dy)) {
						goalX = toTileX(worldX);
						int tileX = goalX;
						if (dx > 0) {
							if (tileX + 1 > maxX) {
								moveToRandomSpot();
							} else {
								pressKey(1);
								goalX *= Maya.tileSize << 16;
								goalX += (Maya.tileSize << 16) + (Maya.tileSize << 15);
								if (goalX > homeX)
									goalX = homeX;
							}
						} else if (tileX - 1 < minX) {
							moveToRandomSpot();
						} else {
							pressKey(3);
							goalX *= Maya.tileSize << 16;
							goalX -= Maya.tileSize << 15;
							if (goalX < homeX)
								goalX = homeX;
						}
					} else if (dy != 0) {
						goalY = toTileY(worldY);
						int tileY = goalY;
						if (dy > 0) {
							if (tileY + 1 > maxY) {
								moveToRandomSpot();
							} else {
								pressKey(2);
								goalY *= Maya.tileSize << 16;
								goalY += (Maya.tileSize << 16) + (Maya.tileSize << 15);
							}
						} else if (tileY - 1 < minY) {
							moveToRandomSpot();
						} else {
							pressKey(0);
							goalY *= Maya.tileSize << 16;
							goalY -= Maya.tileSize << 15;
						}
					}
				} else if (facing != 2 && facing != 1) {
					goalY = toTileY(homeY) * (Maya.tileSize << 16);
					goalY += Maya.tileSize << 15;
					if (goalY < worldY) {
						pressKey(0);
					} else {
						pressKey(2);
					}
				} else {
					goalX = toTileX(homeX) * (Maya.tileSize << 16);
					if (homeX < worldX) {
						pressKey(3);
						goalX -= (Maya.tileSize << 16) - halfWidth;
						if (goalX < homeX)
							goalX = homeX;
					} else {
						pressKey(1);
						goalX += halfWidth << 1;
						if (goalX > homeX) {
							goalX = homeX;
						}
					}
				}
			}
	}

	/**
	 * Marks the move as forced, clamps the goal into the roaming box, and presses the key for the
	 * axis that differs from the goal, x first. A goal left of minX becomes the centre of tile
	 * minX.
	 */
	private void setGoal(int newGoalX, int newGoalY) {
		clearKeys();
		goalX = newGoalX;
		goalY = newGoalY;
		forced = true;
		if (newGoalX != worldX) {
			if (newGoalX < worldX) {
				if (goalX < minX * (Maya.tileSize << 16))
					goalX = minX * (Maya.tileSize << 16) + (Maya.tileSize << 15);
				pressKey(3);
			} else {
				if (goalX > (maxX + 1) * (Maya.tileSize << 16))
					goalX = maxX * (Maya.tileSize << 16) + (Maya.tileSize << 15);
				pressKey(1);
			}
		} else if (newGoalY < worldY) {
			if (goalY < minY * (Maya.tileSize << 16))
				goalY = minY * (Maya.tileSize << 16) + (Maya.tileSize << 15);
			pressKey(0);
		} else {
			if (goalY > (maxY + 1) * (Maya.tileSize << 16))
				goalY = maxY * (Maya.tileSize << 16) + (Maya.tileSize << 15);
			pressKey(2);
		}
	}

	private void moveTo(int newHomeX, int newHomeY) {
		forced = false;
		homeX = newHomeX;
		homeY = newHomeY;
		planMove();
	}

	/**
	 * Only in gameMode 1: walks to the centre of the player's tile when not already on it, and
	 * returns whether a move began.
	 */
	private boolean followPlayerTile() {
		Unit player = Maya.player;
		if (Maya.gameMode == 1) {
			int targetTileX = toTileX(player.worldX);
			int targetTileY = toTileY(player.worldY);
			if (toTileX(worldX) != targetTileX || toTileY(worldY) != targetTileY) {
				moveTo(targetTileX * (Maya.tileSize << 16) + (Maya.tileSize << 15),
						targetTileY * (Maya.tileSize << 16) + (Maya.tileSize << 15));
				return true;
			}
		}
		return false;
	}

	/**
	 * aiMode 0 chases the player's tile and picks a random spot only when it is not chasing and is
	 * already home; other modes always pick a random spot.
	 */
	public void returnHome() {
		forced = false;
		if (aiMode == 0) {
			if (!followPlayerTile() && worldX == homeX && worldY == homeY)
				moveToRandomSpot();
		} else {
			moveToRandomSpot();
		}
	}

	public void tick(int delta, byte[] map) {
		if (category == 0) {
			stunTime -= delta;
			if (!isAlive())
				knockbackTime = 0;
			if (Maya.isInputLocked() && Maya.freezeTime <= 0)
				clearKeys();
			moving = false;
			updatePhysics(delta, map);
			checkZones();
			if (Maya.itemData != null)
				checkItems();
		} else if (category == 1) {
			// Removed units (state 4) and any freeze skip the whole update.
			if (state == 4 || Maya.freezeTime > 0)
				return;
			if (isAlive()) {
				if (stunTime > 0) {
					stunTime -= delta;
					if (stunTime <= 0)
						returnHome();
				}
				if (retargetTimer > 0) {
					retargetTimer -= delta;
					if (retargetTimer <= 0) {
						if (Maya.gameMode == 1) {
							if (typeId != 2 || state != 3)
								returnHome();
						} else {
							moveToRandomSpot();
						}
					}
				}
				// In gameMode 1 the orbit shots are re-centred on the unit's middle every frame,
				// so they follow it.
				if (Maya.gameMode == 1)
					for (int slot = 0; slot < slotLimit; slot++)
						ShotPool.setPosition(worldX, worldY - (frameHeight << 15), slotIds[slot]);
				attackCooldown -= delta;
				actionTimer += delta;
				// Cleared before physics so collidesWithUnit works again this frame after a
				// previous moveToRandomSpot.
				placed = false;
				updatePhysics(delta, map);
				updateBehavior(delta);
				if (Maya.gameMode == 0 && Maya.stage == 24)
					facing = 2;
			} else {
				accumulateIdle(delta);
			}
		} else if (typeId == 12) {
			// The prop rises with Maya.riseTime: with frameHeight 40 and riseTime 750, jump is 20
			// * 750 / 1500 = 10 pixels higher, and x shifts right by 5.
			updateJump(2);
			int half = frameHeight >> 1;
			int jump = Maya.riseTime * half / 1500;
			height += jump;
			x = (worldX >> 16) + (jump >> 1);
		}
	}

	/**
	 * The groupId * 128 phase offset keeps units out of step with each other. The height is half a
	 * quarter-frame plus a Maya.sin term scaled by half a quarter-frame.
	 */
	void updateJump(int shift) {
		int phase = (Maya.clock >> shift) + (groupId << 7);
		int quarter = frameHeight >> 2;
		heightFixed = (Maya.sin(phase) * quarter >> 1) + (quarter << 15);
		height = heightFixed >> 16;
	}

	/**
	 * Faces the player and strikes if the player is in range with a clear line. Otherwise, if
	 * hasTarget was set by takeDamage, the windup restarts from zero.
	 */
	private void engage() {
		Unit player = Maya.player;
		attackCooldown = 200;
		facesRight = true;
		if (player.worldX < worldX)
			facesRight = false;
		wasFacingRight = facesRight;
		attackPending = true;
		int centerY = worldY - (frameHeight << 15);
		if (isInStrikeRange(worldX, centerY) && hasClearLine(worldX, centerY)) {
			attackPending = false;
			applyPush(player);
			player.takeDamage(damage);
		} else if (hasTarget) {
			hasTarget = false;
			engaged = false;
			stateTime = 0;
		}
	}

	/**
	 * A dead enemy lingers for 500 units, then goes to state 4, which tick skips, so enemiesAlive
	 * is decremented only once.
	 */
	private void accumulateIdle(int delta) {
		idleTime += delta;
		if (idleTime >= 500) {
			state = 4;
			Maya.enemiesAlive--;
		}
	}

	public static int getTileType(byte b) {
		return Maya.tileTypes[b & 0xFF];
	}

	/**
	 * Each propData record starts with a kind, followed by 3-byte entries holding the progress
	 * range in which that prop is solid. Touching one pushes this unit beside it and flags the
	 * prop so it is handled once.
	 */
	private void bumpProps(int px, int py) {
		int count = Maya.propCount;
		int halfW = halfWidth;
		for (int index = 0; index < count; index++) {
			Unit other = Maya.props[index];
			if (!other.alreadyHit && other.typeId != 13 && other.typeId != 14) {
				byte[] bounds = Maya.propData[index];
				byte kind = bounds[0];
				byte fromLevel = bounds[1 + kind * 3 + 0];
				byte toLevel = bounds[1 + kind * 3 + 1];
				if (Maya.progress >= fromLevel && Maya.progress < toLevel && px - halfW < other.worldX
						+ other.halfWidth && px + halfW > other.worldX - other.halfWidth
						&& py > other.worldY - (other.halfHeight << 1) && py < other.worldY + 371370) {
					snapBesideTarget(other);
					other.alreadyHit = true;
				}
			}
		}
	}

	/**
	 * The box centre is raised by half the frame height from the feet at py. Category 0 handles
	 * contact only while moving. Enemies either tag the player for targeting or, in gameMode 1 or
	 * at progress 57, run their attack triggers once actionTimer passes the gate.
	 */
	private void moveWithCollision(int px, int py, int ph) {
		int topY = py - (frameHeight << 15);
		int left = px - halfWidth;
		int boxTop = topY - halfHeight;
		int boxW = halfWidth << 1;
		int boxH = halfHeight << 1;
		int heightPx = ph >> 16;
		if (category == 0) {
			if (moving) {
				int count = Maya.unitCount;
				for (int index = 0; index < count; index++) {
					Unit other = Maya.units[index];
					if (other.state != 4 && overlaps(left, boxTop, boxW, boxH, other)
							&& other.isAlive() && !other.alreadyHit
							&& (other.commandTimer <= 0 || other.commandTimer > 1000)) {
						handleNearbyUnit(other);
						other.alreadyHit = true;
					}
				}
				bumpProps(left + halfWidth,
						boxTop + (halfHeight + (frameHeight << 15)));
				return;
			}
		} else {
			Unit player = Maya.player;
			if (Maya.gameMode != 1 && Maya.progress != 57) {
				if (overlaps(left, boxTop, boxW, boxH, player) && !player.isCoolingDown()) {
					player.lineId = lineId;
					player.targetId = groupId;
				}
			} else if (actionTimer >= actionThreshold)
				if (behavior == 0) {
					if (state != 3 && isInStrikeRange(px, topY) && hasClearLine(px, topY))
						beginAttack();
				} else if (behavior == 1) {
					if (state != 3) {
						if (isInStrikeRange(px, topY)) {
							state = 3;
							if (typeId == 1) {
								findLandingTarget();
							} else {
								// A charge speeds the unit up by 2.3 times (3 becomes 6 with
								// integer maths) and switches to chasing; resetAttack restores
								// baseSpeed.
								speed = speed * 23 / 10;
								aiMode = 0;
							}
							beginAttack();
						}
					} else if (!alreadyHit && overlaps(left, boxTop, boxW, boxH, player)
							&& (typeId != 1 || heightPx < frameHeight)) {
						player.takeDamage(damage);
						applyPush(player);
						alreadyHit = true;
					}
				} else if (behavior == 2 && state != 3) {
					if ((commandTimer <= 0 || commandTimer > 1000) && isInStrikeRange(px, topY))
						if (findReadySlot() != -1) {
							beginAttack();
							reloadTimer = 0;
						}
				}
		}
	}

	/**
	 * Picks a random column from 1 to mapWidth - 2 and a row from 2 to mapHeight - 2, and retries
	 * recursively until tileCount tiles starting there are all free.
	 */
	private void pickRandomLanding() {
		int count = 0;
		int mapWidth = Maya.mapWidth;
		byte[] map = Maya.mapTiles;
		int spawnX = Maya.randomInt() % (mapWidth - 2);
		int spawnY = Maya.randomInt() % (Maya.mapHeight - 2 - 1);
		spawnX++;
		spawnY += 2;
		int rowIndex = spawnY * mapWidth;
		for (int k = spawnX; k < spawnX + this.tileCount; k++) {
			if (getTileType(map[k + rowIndex]) == 0)
				count++;
		}
		if (count >= this.tileCount) {
			targetX = spawnX * Maya.tileSize + (this.tileCount * Maya.tileSize >> 1);
			targetY = rowIndex / mapWidth * Maya.tileSize + 8;
		} else {
			pickRandomLanding();
		}
	}

	/**
	 * Searches the player's tile first, then one tile left or right, then the rows above and below
	 * with the same offsets. A spot already targeted by another live typeId 1 unit is skipped, and
	 * setting step and dir past their limits ends both loops.
	 */
	private void findLandingTarget() {
		pathStep = 0;
		startX = x;
		startY = y;
		Unit player = Maya.player;
		int mapWidth = Maya.mapWidth;
		int tileX = toTileX(player.worldX);
		int tileY = toTileY(player.worldY);
		byte[] map = Maya.mapTiles;
		int lastRow = Maya.mapHeight - 1;
		if (tileY >= lastRow) {
			tileY = lastRow - 1;
		}
		int rowIndex = tileY * mapWidth;
		int origTargetX = targetX;
		int origTargetY = targetY;
		int offset = 0;
		int minStep = 0;
		int maxStep = 0;
		// Look for a free landing spot on the player's row, then beside it, then above and below
		for (int dir = 0; dir < 4; dir++) {
			if (dir == 1) {
				minStep = -1;
				maxStep = 1;
			} else if (dir == 2) {
				offset = -mapWidth;
			} else if (dir == 3) {
				offset = mapWidth;
			}
			for (int step = minStep; step <= maxStep; step++) {
				int count = 0;
				int free = 1;
				if (Maya.enemiesAlive > 1) {
					int unitCount = Maya.unitCount;
					for (int index = 0; index < unitCount; index++) {
						Unit other = Maya.units[index];
						if (other.groupId != groupId && other.typeId == 1 && other.isAlive()
								&& other.targetX / Maya.tileSize == tileX + step + (tileCount >> 1)
								&& other.targetY / Maya.tileSize * mapWidth == offset + rowIndex)
							free = 0;
					}
				}
				if (free != 0) {
					for (int k = tileX; k < tileX + tileCount; k++) {
						if (getTileType(map[k + rowIndex + offset + step]) == 0)
							count++;
					}
				}
				if (count >= tileCount) {
					targetX = (tileX + step) * Maya.tileSize + tileCount * 8;
					targetY = (rowIndex + offset) / mapWidth * Maya.tileSize + 8;
					step = maxStep + 1;
					dir = 4;
				}
			}
		}
		// If the search left the target unchanged, including finding the same spot as last time, a
		// random landing is used instead.
		if (origTargetX == targetX && origTargetY == targetY) {
			pickRandomLanding();
		}
		int dxToTarget = targetX - x;
		int dyToTarget = targetY - y;
		deltaX = dxToTarget;
		deltaY = dyToTarget;
		// Flight time is four units per pixel of distance plus 1000 plus the windup: a 50-pixel
		// jump with a windup of 400 takes 1600.
		pathLength = Maya.approxDistance(dxToTarget, dyToTarget) * 4;
		pathLength += 1000;
		pathLength += windupTime;
	}

	/**
	 * Tests a box against other's box centred half a frame above its feet. The far edges use >=,
	 * so boxes that just touch count as overlapping.
	 */
	public static boolean overlaps(int left, int top, int width, int height, Unit other) {
		int halfW = other.halfWidth;
		if (left < other.worldX + halfW && left + width >= other.worldX - halfW) {
			int halfH = other.halfHeight;
			int otherTop = other.worldY - (other.frameHeight << 15);
			if (top < otherTop + halfH && top + height >= otherTop - halfH)
				return true;
		}
		return false;
	}

	private boolean isInStrikeRange(int px, int py) {
		if (Math.abs(Maya.player.worldX - px) < attackRange) {
			int dy = getAttackY() - py;
			// Vertically the range reaches a quarter frame further when the player is above the
			// point, a quarter frame being frameHeight << 14.
			if (dy < attackRange && dy > -attackRange - (frameHeight << 14))
				return true;
		}
		return false;
	}

	/**
	 * Samples 2^steps points from the first step up to the player's feet, and fails on any
	 * non-free tile.
	 */
	private boolean hasClearLine(int px, int py) {
		Unit player = Maya.player;
		int dx = player.worldX - px;
		int dy = player.worldY - py;
		int steps = Maya.distanceClass(dx, dy);
		int stepX = dx >> steps;
		int stepY = dy >> steps;
		int cx = px + stepX;
		int cy = py + stepY;
		int mapWidth = Maya.mapWidth;
		byte[] map = Maya.mapTiles;
		for (int n = 1 << steps; n >= 1; n--) {
			if (getTileType(map[toTileX(cx) + toTileY(cy) * mapWidth]) != 0)
				return false;
			cx += stepX;
			cy += stepY;
		}
		return true;
	}

	public static int getAttackY() {
		Unit player = Maya.player;
		return player.worldY - (player.frameHeight << 15);
	}

	public boolean containsPoint(int px, int py) {
		int halfW = halfWidth;
		int halfH = halfHeight;
		int left = worldX - halfW;
		int top = worldY - (frameHeight << 15) - halfH;
		return !(px < left || py < top || px >= left + (halfW << 1) || py >= top + (halfH << 1));
	}

	private void attackWithSlots() {
		int newSlot = findReadySlot();
		if (newSlot != -1) {
			Unit player = Maya.player;
			facesRight = true;
			if (player.worldX < worldX)
				facesRight = false;
			// In a final wave the orbiting shots are launched one per call, and the attack is done
			// when the last one fires.
			if (ShotPool.kind[newSlot] == 10 && finalWave) {
				ShotPool.activate(newSlot);
				if (newSlot == slotIds[slotLimit - 1]) {
					engaged = true;
					finalWave = false;
				}
			} else {
				if (typeId == 7) {
					ShotPool.setPosition(sensorBack(), sensorLow(), newSlot);
				} else if (typeId == 8) {
					ShotPool.setPosition(sensorFront(), sensorHigh(), newSlot);
				} else if (typeId == 9 || typeId == 12 || typeId == 10) {
					ShotPool.setPosition(worldX, worldY - (frameHeight << 15), newSlot);
				}
				if (typeId == 4) {
					int centerY = worldY - (frameHeight << 15);
					// typeId 4 fires four shots at once, in a plus or a cross pattern chosen on a
					// coin toss, and uses slotIds 0 to 3.
					for (int idx = 0; idx < 4; idx++) {
						ShotPool.setPosition(worldX, centerY, slotIds[idx]);
					}
					int tileY = centerY >> 16;
					if ((Maya.randomInt() & 1) == 0) {
						ShotPool.aim(x - Maya.tileSize, tileY, aimSpeed, slotIds[0]);
						ShotPool.aim(x + Maya.tileSize, tileY, aimSpeed, slotIds[1]);
						ShotPool.aim(x, tileY - Maya.tileSize, aimSpeed, slotIds[2]);
						ShotPool.aim(x, tileY + Maya.tileSize, aimSpeed, slotIds[3]);
					} else {
						int leftX = x - Maya.tileSize;
						ShotPool.aim(leftX, tileY + Maya.tileSize, aimSpeed, slotIds[0]);
						ShotPool.aim(leftX, tileY - Maya.tileSize, aimSpeed, slotIds[1]);
						leftX += 34;
						ShotPool.aim(leftX, tileY - Maya.tileSize, aimSpeed, slotIds[2]);
						ShotPool.aim(leftX, tileY + Maya.tileSize, aimSpeed, slotIds[3]);
					}
					spawnCount += 4;
				} else {
					ShotPool.aim(player.x, getAttackY() >> 16, aimSpeed, newSlot);
					spawnCount++;
				}
				if (spawnCount == slotCount)
					engaged = true;
			}
		}
	}

	/**
	 * Returns the first slot whose ShotPool.dirty flag is set. It searches the orbit slots in a
	 * final wave and the extra slots otherwise, and returns -1 once spawnCount has reached
	 * slotCount.
	 */
	private int findReadySlot() {
		if (spawnCount < slotCount) {
			int start = 0, limit = slotCount;
			if (finalWave) {
				limit = slotLimit;
			} else {
				start = slotLimit;
			}
			for (; start < limit; start++) {
				int slot = slotIds[start];
				if (ShotPool.dirty[slot]) return slot;
			}
			return -1;
		}
		return -1;
	}

	private void beginAttack() {
		if (behavior == 2 && slotLimit > 0) {
			int last = slotIds[slotLimit - 1];
			// A final wave begins once the last orbit shot's life has run out.
			if (ShotPool.life[last] <= 0) finalWave = true;
		}
		state = 3;
		resetAfterAttack();
	}

	/**
	 * Pins home and goal to the current position so checkGoalCross and planMove do not move the
	 * unit during the attack.
	 */
	private void resetAfterAttack() {
		clearKeys();
		stateTime = 0;
		homeX = worldX;
		homeY = worldY;
		goalX = worldX;
		goalY = worldY;
	}

	private void handleNearbyUnit(Unit other) {
		// With no target, the player adopts the touched enemy's line and group unless cooling
		// down. A charging enemy hurts the player instead, and otherwise the player hits an enemy
		// standing low enough.
		if (targetId == -1) {
			if (!isCoolingDown()) {
				lineId = other.lineId;
				targetId = other.groupId;
			}
		} else if (other.behavior == 1 && (other.state == 3 || (other.typeId == 11 && other.stunTime <= 0)) && (other.typeId != 1 || other.height < frameHeight && pathStep > windupTime)) {
			takeDamage(other.damage);
			applyPush(this);
		} else if (other.height < frameHeight) {
			applyPush(other);
			int dmg = damage;
			// Upgrade level 2 adds half the damage and level 3 doubles it: 10 becomes 15 or 20.
			if (Maya.upgrades[4] == 2) {
				dmg += dmg >> 1;
			} else if (Maya.upgrades[4] == 3)
				dmg <<= 1;
			other.takeDamage(dmg);
		}
	}

	/**
	 * The target is thrown along this unit's facing for 200 units at 5984 per unit, about 18
	 * pixels, while this unit recoils the other way for 300 units at 2720, about 12.5 pixels. A
	 * category 0 target keeps knockedBack false, so it shows no knockback frames.
	 */
	public void applyPush(Unit target) {
		try {
			pushX = 0;
			pushY = 0;
			knockbackTime = 300;
			knockedBack = true;
			if (target.category == 0)
				target.knockedBack = false;
			clearKeys();
			target.pushX = 0;
			target.pushY = 0;
			target.knockbackTime = 200;
			target.clearKeys();
			// The target is thrown along the facing direction, this unit recoils the other way
			if (facing == 0) {
				target.pushX = -5984;
				pushX = 2720;
			} else if (facing == 3) {
				target.pushX = 5984;
				pushX = -2720;
			} else if (facing == 1) {
				target.pushY = -5984;
				pushY = 2720;
			} else {
				target.pushY = 5984;
				pushY = -2720;
			}
		} catch (Exception ex) {}
	}

	/**
	 * Places this unit on the far side of the prop from the direction it faces, for example
	 * against the prop's right edge when facing left.
	 */
	private void snapBesideTarget(Unit target) {
		if (facing == 0) {
			worldX = (target.worldX + target.halfWidth) + halfWidth;
		} else if (facing == 3) {
			worldX = (target.worldX - target.halfWidth) - halfWidth;
		} else if (facing == 1) {
			worldY = target.worldY + 742740;
		} else {
			worldY = target.worldY - (target.halfHeight << 1);
		}
	}

	/**
	 * A 200-unit push of 5440 per unit, about 16.6 pixels, in the given direction; category 0
	 * again skips the knockback frames.
	 */
	public void startKnockback(int direction) {
		pushX = 0;
		pushY = 0;
		knockbackTime = 200;
		knockedBack = true;
		if (category == 0)
			knockedBack = false;
		clearKeys();
		if (direction == 0) {
			pushX = -5440;
		} else if (direction == 3) {
			pushX = 5440;
		} else if (direction == 1) {
			pushY = -5440;
		} else {
			pushY = 5440;
		}
	}

	public boolean takeDamage(int amount) {
		try {
			if (!isAlive() || isCoolingDown()) {
				return false;
			}
			// A zero amount skips scaling, cooldown and the minimum of one, but still flashes.
			if (amount != 0) {
				// Scale by a random factor of 192..255 / 256, rounded to the nearest integer
				int shift = 8;
				// Random factor of 192..255/256 rounded to nearest: amount 10 with factor 200
				// gives 2000, which rounds up from 1792 to 2048, so 8.
				int scaled = amount * ((Maya.randomInt() & 63) + 192);
				int rounded = scaled >> shift << shift;
				if (scaled - rounded >= 1 << shift - 1)
					scaled = rounded + (1 << shift);
				amount = scaled >> shift;
				if (category == 0) {
					if (Maya.upgrades[5] != 0)
						amount -= amount >> 2;
					if (Maya.isFinalMission()) {
						amount = maxHealth;
					} else if (Maya.shieldActive > 0) {
						amount >>= 1;
						Maya.shieldHits--;
						if (Maya.shieldHits == 0)
							Maya.shieldActive = 0;
					}
					// The player gets 1500 units of invulnerability; enemies get 750 below.
					cooldown = 1500;
				} else {
					// Types 5 and 6 answer a hit with 75% odds, and other idle, unstunned enemies
					// with 6/16 odds, by jumping actionTimer to 14/16 of the gate, which brings
					// the counter-attack closer.
					if ((typeId == 5 || typeId == 6) && (Maya.randomInt() & 3) != 0) {
						actionTimer = actionThreshold * 14 >> 4;
						hasTarget = true;
					} else if (state != 3
							&& stunTime <= 0
							&& (Maya.randomInt() & 15) < 6) {
						actionTimer = actionThreshold * 14 >> 4;
					}
					cooldown = 750;
				}
				if (amount == 0)
					amount = 1;
			}
			health -= amount;
			lastDelta = -amount;
			flashTime = FLASH_TIME;
			if (!isAlive()) {
				// On death the unit's shots are released; the player's 2000 stun drives the death
				// frames in computeFrame.
				releaseSlots();
				if (category == 0)
					stunTime = 2000;
				stateTime = 0;
				health = 0;
			}
			return true;
		} catch (Exception ex) {
			return false;
		}
	}

	public void gainHealth(int amount) {
		// The heal flash lasts 300 units per point healed, capped at 6 points.
		Maya.healFlash = amount;
		if (amount > 6)
			Maya.healFlash = 6;
		Maya.healFlash *= 300;
		health += amount;
		lastDelta = amount;
		flashTime = FLASH_TIME;
	}

	private void releaseSlots() {
		for (int i = 0; i < slotCount; i++)
			ShotPool.deactivate(slotIds[i]);
	}

	/**
	 * Replays the move from prev to current in 2^steps substeps. Corrections write worldX and
	 * worldY directly, and zeroing stepX or stepY stops further motion on that axis.
	 */
	private void sweepPath(byte[] map, int mapWidth, int mapHeight) {
		int mapCells = mapHeight * mapWidth;
		int hitFlagX = 0;
		int hitFlagY = 0;
		int hitIndex = -1;
		int hitTileX = 1000;
		int hitTileY = 1000;
		int dxWorld = worldX - prevWorldX;
		int dyWorld = worldY - prevWorldY;
		int dhWorld = heightFixed - prevHeightFixed;
		int steps = Maya.distanceClass(dxWorld, dyWorld);
		int stepX = dxWorld >> steps;
		int stepY = dyWorld >> steps;
		int stepH = dhWorld >> steps;
		int curH = prevHeightFixed + stepH;
		int curX = prevWorldX;
		int curY = prevWorldY;
		// When moving up, the probe starts 371370 higher than the feet.
		if (stepY < 0)
			curY -= 371370;
		int prevX = curX;
		int prevY = curY;
		int nextX = curX + stepX;
		int nextY = curY + stepY;
		// Walk the movement in small steps and resolve tile collisions at each one
		for (int n = 1 << steps; n >= 1; n--) {
			moveWithCollision(nextX, nextY, curH);
			int leftTile = toTileX(nextX - halfWidth);
			int rightTile = toTileX(nextX + halfWidth);
			int tileRow = toTileY(nextY);
			int rowTop = tileRow * (Maya.tileSize << 16);
			int rowBottom = rowTop + (Maya.tileSize << 16);
			int rowIndex = tileRow * mapWidth;
			if (rowIndex >= 0 && rowIndex < mapCells)
				for (int tx = leftTile; tx <= rightTile; tx++) {
					if (tx >= 0 && tx < mapWidth) {
						int idx = rowIndex + tx;
						if (getTileType(map[idx]) != 0) {
							int cellLeft = tx * (Maya.tileSize << 16);
							int cellRight = cellLeft + (Maya.tileSize << 16);
							// Entering a solid tile sideways: if the row above is free and the
							// feet are in the tile's top half, the unit slides up onto the edge;
							// the same holds for the row below. Otherwise it stops at the tile
							// side, and the first hit is recorded.
							if (prevX + halfWidth <= cellLeft && nextX + halfWidth > cellLeft || prevX - halfWidth >= cellRight && nextX - halfWidth < cellRight)
								if (rowIndex >= mapWidth && getTileType(map[idx - mapWidth]) == 0 && nextY < rowTop + (Maya.tileSize << 15) && nextY >= rowTop) {
									stepY = 0;
									worldY = rowTop - 1;
								} else if (rowIndex < mapCells - mapWidth && getTileType(map[idx + mapWidth]) == 0 && nextY > rowBottom - 371370) {
									stepY = 0;
									worldY = rowBottom + 1 + 371370;
								} else {
									if (prevX + halfWidth <= cellLeft) {
										worldX = cellLeft - (halfWidth + 1);
									} else {
										worldX = cellRight + halfWidth + 1;
									}
									if (hitFlagY == 0) {
										hitTileY = tileRow;
										hitTileX = tx;
										hitIndex = idx;
										hitFlagX = 1;
									}
									stepX = 0;
								}
							int rightEdge = nextX + halfWidth;
							int leftEdge = nextX - halfWidth;
							// Entering vertically, a unit within half a tile of a free side
							// neighbour slides sideways. Otherwise it stops; hitting from below
							// also tests checkExit.
							if (prevY <= rowTop && nextY > rowTop || prevY >= rowBottom && nextY < rowBottom)
								if (tx > 0 && getTileType(map[idx - 1]) == 0 && rightEdge < cellLeft + (Maya.tileSize << 15) && rightEdge >= cellLeft) {
									stepX = 0;
									worldX = cellLeft - (halfWidth + 1);
								} else if (tx < mapWidth - 1 && getTileType(map[idx + 1]) == 0 && leftEdge > cellRight - (Maya.tileSize << 15) && leftEdge <= cellRight) {
									stepX = 0;
									worldX = cellRight + halfWidth + 1;
								} else {
									if (prevY <= rowTop) {
										worldY = rowTop - 1;
									} else {
										worldY = rowBottom + 371371;
										checkExit(tx, tileRow);
									}
									if (hitFlagX == 0) {
										hitTileY = tileRow;
										hitTileX = tx;
										hitIndex = idx;
										hitFlagY = 1;
									}
									stepY = 0;
								}
						} else if (idx >= mapWidth && getTileType(map[idx - mapWidth]) != 0 && stepX != 0 && nextY - rowTop < 371370) {
							if (hitFlagX == 0) {
								hitTileY = tileRow;
								hitTileX = tx;
								hitIndex = idx;
								hitFlagY = 1;
							}
							stepY = 0;
							worldY = rowTop + 371371;
						}
					}
				}
			prevX = nextX;
			prevY = nextY;
			nextX += stepX;
			nextY += stepY;
			curH += stepH;
		}
		if (category == 1)
			if (Maya.gameMode == 1) {
				// Enemies in gameMode 1 steer around an inner wall through setGoal to its nearest
				// edge. A hit on the map border, or while already forced, sends them home. Hits
				// during knockback are ignored.
				if (knockbackTime == 0 && (hitFlagX != 0 || hitFlagY != 0))
					if (!forced && hitTileX != 0 && hitTileX != mapWidth - 1 && hitTileY > 2 && hitTileY != mapHeight - 1) {
						if (hitFlagX != 0) {
							int edgeY = findWallEdgeY(hitIndex, hitTileY, map, mapWidth);
							setGoal(worldX, edgeY);
						} else {
							setGoal(findWallEdgeX(hitIndex, hitTileX, map), worldY);
						}
					} else
						returnHome();
			} else if (hitFlagX != 0 || hitFlagY != 0)
				moveToRandomSpot();
	}

	/**
	 * Counts solid tiles downward and upward to the first free one, treating the map edge as 2^30
	 * steps. It picks the nearer side, downward on a tie, and returns that row's centre: 2 solid
	 * below and 1 above gives tileY - 1.
	 */
	private int findWallEdgeY(int startIdx, int tileY, byte[] map, int mapWidth) {
		int stepsDown = 0;
		int stepsUp = 0;
		int down = startIdx;
		int limit = Maya.mapHeight * mapWidth;
		while (getTileType(map[down]) != 0) {
			down += mapWidth;
			stepsDown++;
			if (down >= limit) {
				stepsDown = 1073741824;
				break;
			}
		}
		int up = startIdx;
		while (getTileType(map[up]) != 0) {
			up -= mapWidth;
			stepsUp++;
			if (up < 0) {
				stepsUp = 1073741824;
				break;
			}
		}
		int edge = (stepsDown <= stepsUp) ? (tileY + stepsDown) : (tileY - stepsUp);
		return edge * (Maya.tileSize << 16) + (Maya.tileSize << 15);
	}

	/**
	 * Each scan steps until tileCount free tiles have been counted, and the free tiles need not be
	 * adjacent. The goal is the hitbox beside the tile reached on the shorter side, with the right
	 * side winning ties.
	 */
	private int findWallEdgeX(int startIdx, int tileX, byte[] map) {
		int rightSteps = 0;
		int leftSteps = 0;
		int rightIdx = startIdx;
		int rightFreeCount = 0;
		while (rightFreeCount < tileCount) {
			if (getTileType(map[rightIdx]) == 0)
				rightFreeCount++;
			rightIdx++;
			rightSteps++;
		}
		int leftIdx = startIdx;
		int leftFreeCount = 0;
		while (leftFreeCount < tileCount) {
			if (getTileType(map[leftIdx]) == 0)
				leftFreeCount++;
			leftIdx--;
			leftSteps++;
		}
		int edgeX;
		if (rightSteps <= leftSteps) {
			edgeX = (tileX + rightSteps) * (Maya.tileSize << 16) + halfWidth;
		} else {
			leftSteps--;
			edgeX = (tileX - leftSteps) * (Maya.tileSize << 16) - halfWidth;
		}
		return edgeX;
	}

	/**
	 * exitData holds six bytes per exit: tile x, tile y, an index, and at offsets 4 and 5 the kind
	 * and required progress. Too little progress blocks kinds below 2; enough progress sets
	 * finished.
	 */
	private void checkExit(int tileX, int tileY) {
		int count = Maya.exitCount * 6;
		byte[] exits = Maya.exitData;
		for (int offset = 0; offset < count; offset += 6)
			if (tileX == exits[offset + 0] && tileY == exits[offset + 1]) {
				exitKind = exits[offset + 4];
				byte requiredLevel = exits[offset + 5];
				if (Maya.progress < requiredLevel) {
					if (exitKind < 2) {
						blocked = true;
						exitIndex = exits[offset + 2];
						return;
					}
				} else {
					finished = true;
				}
			}
	}

	/**
	 * Compares all three coordinates with the snapshot from updatePhysics, so a change in height
	 * alone also counts as movement.
	 */
	private boolean hasMoved() {
		return worldX != prevWorldX || worldY != prevWorldY || heightFixed != prevHeightFixed;
	}
}
