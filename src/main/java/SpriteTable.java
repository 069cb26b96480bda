/**
 * Keeps every projectile in parallel static arrays indexed by slot and moves them each frame in
 * 16.16 fixed point. allocate appends a slot at count, launch aims it and sets its velocity or
 * out-and-back path, and activate starts a type 10 one with a lifetime. update then steps every
 * slot in state 1. step works out where the projectile should be after the elapsed ticks and
 * sweeps a hit box there in equal substeps. Along the way it damages enemies, reflects off a
 * deflecting player or damages the player, then stores the final centre through setOrigin.
 */
public final class SpriteTable {

	/**
	 * Eight slots per emitter plus one.
	 */
	private static final int capacity = (8 * Maya.emitterCount) + 1;
	public static int[] posX, posY, velX, velY;
	public static int[] speed, travelled;
	private static int[] startX, startY, distance;
	private static boolean[] hit;
	public static int[] lifetime;
	public static byte[] kind;
	public static short[] originX, originY;

	/**
	 * 1 means update steps the slot; allocate leaves 0, while markFree, expiry and allocating type
	 * 10 in orbit mode 1 set 2.
	 */
	public static byte[] state;
	public static int count;

	public static byte[] type = new byte[capacity];
	public static boolean[] dirty;

	static {
		state = new byte[capacity];
		posX = new int[capacity];
		posY = new int[capacity];
		velX = new int[capacity];
		velY = new int[capacity];
		originX = new short[capacity];
		originY = new short[capacity];
		speed = new int[capacity];
		travelled = new int[capacity];
		lifetime = new int[capacity];
		startX = new int[capacity];
		startY = new int[capacity];
		hit = new boolean[capacity];
		distance = new int[capacity];
		kind = new byte[capacity];
		dirty = new boolean[capacity];
	}

	// --- allocation ---

	public static void truncate(int fromIndex) {
		for (int i = fromIndex; i < capacity; ++i) {
			markFree(i);
		}
		count = fromIndex;
	}

	public static void markFree(int index) {
		state[index] = 2;
	}

	/**
	 * Slots are handed out in order from count; truncate is the shown way to lower count and reuse
	 * them.
	 */
	public static int allocate(int proto) {
		int index = count;
		type[index] = (byte)proto;
		state[index] = 0;
		dirty[index] = true;
		hit[index] = false;
		if (proto == 10 && Maya.orbitMode == 1) {
			state[index] = 2;
			lifetime[index] = 0;
		}
		++count;
		return index;
	}

	public static void setOrigin(int x, int y, int index) {
		posX[index] = x;
		posY[index] = y;
		// The origin keeps the whole part; for example x = 0x30000 gives originX 3, which launch
		// measures its aim from.
		originX[index] = (short) (x >> 16);
		originY[index] = (short) (y >> 16);
	}

	public static void update(int ticks) {
		for (int i = 0; i < SpriteTable.count; ++i) {
			if (state[i] == 1) {
				step(ticks, i);
				if (type[i] == 0xa) {
					// Only type 10 expires, once the 12000 set by activate is used up in ticks.
					SpriteTable.lifetime[i] -= ticks;
					if (SpriteTable.lifetime[i] <= 0) {
						state[i] = 2;
						dirty[i] = true;
					}
				}
			}
			if (type[i] == 0xa) {
				// Type 10 advances its orbit in every state, by ticks scaled by speed.
				travelled[i] += ticks * SpriteTable.speed[i];
			}
		}
	}

	public static void activate(int index) {
		dirty[index] = false;
		lifetime[index] = 12000;
		state[index] = 1;
	}

	private static void step(int ticks, int index) {
		int dir;
		byte t = type[index];
		int curX = posX[index];
		int curY = posY[index];
		int hitW = 1507328;
		int hitH = 1507328;
		int probeX;
		int probeY;
		if (t == 10) {
			// Type 10 circles its fixed position at 68 times the Maya.cos and Maya.sin values,
			// sweeping from the previous angle to the new one.
			int angle = travelled[index] >> 5;
			int prevAngle = travelled[index] - ticks * speed[index] >> 5;
			probeX = posX[index] + 68 * Maya.cos(angle);
			probeY = posY[index] + 68 * Maya.sin(angle);
			curX = posX[index] + 68 * Maya.cos(prevAngle);
			curY = posY[index] + 68 * Maya.sin(prevAngle);
		} else if (t == 1 || t == 3 || t == 2) {
			probeX = posX[index] + velX[index] * ticks;
			probeY = posY[index] + velY[index] * ticks;
			if (isOutOfBounds(index)) {
				state[index] = 0;
				dirty[index] = true;
			}
			if (t == 3) {
				hitW = 1507328;
				hitH = 1507328;
			} else if (t == 2) { hitW = (hitH = 0x20000); }
		} else {
			// out and back along the path, eased near the turning point
			int half = speed[index] >> 1;
			// travelled runs from 0 to speed and mirrors back past half, so offset grows out to
			// distance and returns toward 0.
			int pos = travelled[index];
			pos = pos > half ? half - (pos - half) : pos;
			int rampStart = half - 200;
			int progress;
			// progress is a fraction of 1 << 15 that is linear until 200 before the turn and
			// quadratic after. Example with speed 1000: half is 500, rampStart 300 and total 500.
			// pos 100 gives 6553, about 0.2. pos 400 gives base 19660, ramp 16384, eased 6553 and
			// progress 19660 + 1310 = 20970.
			if (pos < rampStart) {
				progress = (pos << 15) / (200 + rampStart);
			} else {
				int over = pos - rampStart;
				int total = 200 + rampStart;
				int base = (rampStart << 15) / total;
				int ramp = (over << 15) / 200;
				int eased = ramp * (6553600 / total) >> 15;
				progress = base + (eased * eased >> 15);
			}
			int offset = progress * distance[index] >> 15;
			if (travelled[index] >= speed[index]) {
				state[index] = 0;
				dirty[index] = true;
			}
			probeX = startX[index] + velX[index] * offset;
			probeY = startY[index] + velY[index] * offset;
			hitH = (hitW = 0xa0000);
			travelled[index] += ticks;
		}
		int dx = probeX - curX;
		int dy = probeY - curY;
		// The loop makes 1 << s2 moves of dx >> s2 and dy >> s2, starting from the old box
		// position.
		int s2 = Maya.stepShift(dx, dy);
		int stepX = dx >> s2;
		int stepY = dy >> s2;
		hitW -= hitW >> 1;
		hitH -= hitH >> 1;
		int boxX = curX - (hitW >> 1);
		int boxY = curY - (hitH >> 1);
		boolean canHitPlayer = true;
		Actor player = Maya.player;
		if (player.isInvulnerable()) {
			canHitPlayer = false;
		}
		// dir gives knockBack the dominant axis and sign: 0 and 3 for negative and positive x, 1
		// and 2 for negative and positive y.
		if (Math.abs(stepX) > Math.abs(stepY)) {
			dir = stepX < 0 ? 0 : 3;
		} else {
			dir = stepY < 0 ? 1 : 2;
		}
		// sweep from the previous to the new position in small steps
		for (int steps = 1 << s2; steps >= 1; --steps) {
			Actor other;
			if (t == 2) {
				for (int i = 0; i < Maya.enemyCount; ++i) {
					other = Maya.enemies[i];
					// Enemies in mode 4, too deep for the player's depthLimit, or with a timer in
					// 1 to 1000 are passed over; the first hit deactivates the projectile and
					// returns before setOrigin.
					if (other.mode == 4 ||
							other.depth >= player.depthLimit ||
							other.timer > 0 && other.timer <= 1000 ||
							!other.contains(boxX, boxY)) continue;
					state[index] = 0;
					dirty[index] = true;
					if ((other.flags & 1) != 0 || other.kind == 3 && other.mode == 3) {
						other.damage(0);
					} else {
						other.damage(kind[index]);
						other.knockBack(dir);
					}
					return;
				}
			} else if (Maya.deflectMode > 0 && t != 0xa && t != 0) {
				// A deflecting player turns each type 1 or 3 projectile at most once per launch,
				// flipping each axis on which it moves toward the player, and uses up one of
				// Maya.deflectCount.
				if ((t == 1 || t == 3) && !hit[index] &&
						boxX < player.x + 851968 &&
						boxX + hitW >= player.x - 851968) {
					int playerY = Actor.getPlayerY();
					if (boxY < playerY + 1114112 &&
							boxY + hitH >= playerY - 1114112) {
						hit[index] = true;
						int xMid = boxX + (hitW >> 1);
						int yMid = boxY + (hitH >> 1);
						if ((xMid < player.x && stepX > 0) ||
								xMid >= player.centerX && stepX < 0) {
							velX[index] = -velX[index];
							stepX = -stepX;
						}
						if ((yMid < playerY && stepY > 0) ||
								yMid >= playerY && stepY < 0) {
							velY[index] = -velY[index];
							stepY = -stepY;
						}
						--Maya.deflectCount;
						if (Maya.deflectCount == 0) {
							Maya.deflectMode = 0;
						}
					}
				}
			} else if (canHitPlayer && Actor.overlaps(boxX, boxY, hitW, hitH, player)) {
				// The player is damaged at most once per step and is knocked back only when damage
				// returns true.
				canHitPlayer = false;
				if (player.damage(kind[index])) {
					player.knockBack(dir);
				}
			}
			boxX += stepX;
			boxY += stepY;
		}
		setOrigin(boxX + (hitW >> 1), boxY + (hitH >> 1), index);
	}

	private static boolean isOutOfBounds(int index) {
		int x = posX[index];
		int y = posY[index];
		return x < -2228224 ||
				y < -2228224 ||
				x > Maya.mapWidth * 1114112 + 2228224 ||
				y > Maya.mapHeight * 1114112 + 2228224;
	}

	public static void launch(int x, int y, int speedVal, int index) {
		int dx = x - originX[index];
		int dy = y - originY[index];
		int dist = Maya.distance(dx, dy);
		int nx, ny;
		// Type 0 keeps its start point and a direction scaled by 1 << 16, and turns speed into a
		// travel budget of speedVal * dist + 400 that step counts travelled against.
		if (type[index] == 0) {
			nx = dx << 16;
			ny = dy << 16;
			startX[index] = posX[index];
			startY[index] = posY[index];
			speed[index] = speedVal;
			if (dist != 0) {
				int s = speed[index];
				speed[index] = s * dist;
				speed[index] += 400;
			}
			distance[index] = dist;
		} else {
			// Other types get a per-tick velocity of the direction times speedVal << 7, divided by
			// the distance.
			int scl = speedVal << 7;
			nx = dx * scl;
			ny = dy * scl;
		}
		if (dist != 0) {
			nx /= dist;
			ny /= dist;
		}
		hit[index] = false;
		travelled[index] = 0;
		velX[index] = nx;
		velY[index] = ny;
		state[index] = 1;
		dirty[index] = false;
	}

}
