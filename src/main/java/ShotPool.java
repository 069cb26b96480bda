/**
 * Fixed-size pool of shots.
 *
 * <p>{@link #spawn(int)} takes the next slot by incrementing {@link #count};
 * {@link #aim} or {@link #activate} then starts it.  {@link #updateAll}
 * moves every flying shot once per frame and sweeps it along its
 * displacement against the enemies or the player.</p>
 */
public final class ShotPool {

    /** Total number of slots: {@code 8 * Maya.maxEnemies + 1}. */
    private static final int poolSize = Maya.maxEnemies * 8 + 1;

    /** Slot state: 1 while flying; 0 and 2 mark a stopped shot. */
    public static byte[] state = null;

    /** Shot type tag set by {@link #spawn(int)}. */
    public static byte[] kind = null;

    /** Damage the shot deals on a hit. */
    public static byte[] damage = null;

    /** Current shot position in 16.16 fixed point. */
    public static int[] posX = null;

    /** Current shot position in 16.16 fixed point. */
    public static int[] posY = null;

    /** Velocity; for thrown shots the unit direction of the throw. */
    public static int[] velX = null;

    /** Velocity; for thrown shots the unit direction of the throw. */
    public static int[] velY = null;

    /** Integer part of {@link #posX}. */
    public static short[] posXHi = null;

    /** Integer part of {@link #posY}. */
    public static short[] posYHi = null;

    /** For thrown shots the total flight time; for orbiting shots the turn rate. */
    public static int[] speed = null;

    /** For thrown shots the time flown; for orbiting shots the current angle. */
    public static int[] travelled = null;

    /** Remaining lifetime of orbiting shots; set to 12 000 by {@link #activate}. */
    public static int[] life = null;

    /** Start X of a thrown shot. */
    private static int[] originX = null;

    /** Start Y of a thrown shot. */
    private static int[] originY = null;

    /** Distance to the target of a thrown shot. */
    private static int[] targetDistance = null;

    /** {@code true} once the shot has been reflected. */
    private static boolean[] reflected = null;

    /** Number of slots in use; all indices {@code >= count} are free. */
    public static int count = 0;

    /** Set while the slot is not flying; cleared when the shot starts. */
    public static boolean[] dirty = null;

    static {
        kind = new byte[poolSize];
        state = new byte[poolSize];
        posX = new int[poolSize];
        posY = new int[poolSize];
        velX = new int[poolSize];
        velY = new int[poolSize];
        posXHi = new short[poolSize];
        posYHi = new short[poolSize];
        speed = new int[poolSize];
        travelled = new int[poolSize];
        life = new int[poolSize];
        originX = new int[poolSize];
        originY = new int[poolSize];
        reflected = new boolean[poolSize];
        targetDistance = new int[poolSize];
        damage = new byte[poolSize];
        dirty = new boolean[poolSize];
    }

    /**
     * Deactivates every shot starting from slot {@code startIdx} and makes
     * {@code startIdx} the next free slot.
     */
    public static void clearFrom(int startIdx) {
        for (int i = startIdx; i < poolSize; i++) {
            deactivate(i);
        }
        count = startIdx;
    }

    /**
     * Deactivates the shot at slot {@code idx} by setting its
     * {@link #state} to {@code 2}.
     */
    public static void deactivate(int idx) {
        state[idx] = 2;
    }

    /**
     * Allocates the next free shot slot.
     *
     * <p>The slot's state is set to 0 and its flags are reset.  An orbiting
     * shot (kind 10) spawned while {@code Maya.gameMode == 1} is stopped at
     * once.</p>
     *
     * @param shotType the shot type.
     * @return the slot index.
     */
    public static int spawn(int shotType) {
        int idx = count;
        kind[idx] = (byte) shotType;
        state[idx] = 0;
        dirty[idx] = true;
        reflected[idx] = false;
        if (shotType == 10 && Maya.gameMode == 1) {
            state[idx] = 2;
            life[idx] = 0;
        }
        count++;
        return idx;
    }

    /**
     * Sets a shot's position and its integer parts {@link #posXHi} /
     * {@link #posYHi}.
     *
     * @param pixelX horizontal position in 16.16 fixed point.
     * @param pixelY vertical position in 16.16 fixed point.
     * @param idx    slot index.
     */
    public static void setPosition(int pixelX, int pixelY, int idx) {
        posX[idx] = pixelX;
        posY[idx] = pixelY;
        posXHi[idx] = (short) (pixelX >> 16);
        posYHi[idx] = (short) (pixelY >> 16);
    }

    /**
     * Advances all flying shots by {@code timeDelta}.
     *
     * <p>Orbiting shots (kind 10) also lose lifetime and are stopped when it
     * runs out, and keep turning by {@link #speed} per time unit.</p>
     */
    public static void updateAll(int timeDelta) {
        for (int i = 0; i < count; i++) {
            if (state[i] == 1) {
                moveShot(timeDelta, i);
                if (kind[i] == 10) {
                    life[i] -= timeDelta;
                    if (life[i] <= 0) {
                        state[i] = 2;
                        dirty[i] = true;
                    }
                }
            }
            if (kind[i] == 10) {
                travelled[i] += timeDelta * speed[i];
            }
        }
    }

    /**
     * Starts the shot at slot {@code idx}: sets state to 1 and the lifetime
     * to 12 000.
     */
    public static void activate(int idx) {
        dirty[idx] = false;
        life[idx] = 12000;
        state[idx] = 1;
    }

    /**
     * Advances one shot by {@code timeDelta} and checks collisions.
     *
     * <p>The motion depends on the shot type:</p>
     * <ul>
     *   <li>Kind 10: circles around its position using the
     *       {@link Maya#cos} and {@link Maya#sin} tables.</li>
     *   <li>Kinds 1, 2 and 3: fly in a straight line and stop when they
     *       leave the map.</li>
     *   <li>Any other kind: thrown out along the aimed line, coming back
     *       after half of {@link #speed}.</li>
     * </ul>
     *
     * <p>The shot's box is then swept along the displacement in steps.
     * Kind 2 hits enemies; other shots hit the player, and while
     * {@code Maya.reflectShield} is active, shots of kind 1 and 3 near the
     * player are reflected once instead.</p>
     */
    private static void moveShot(int timeDelta, int idx) {
        byte type = kind[idx];
        int startX = posX[idx];
        int startY = posY[idx];
        int sizeX = 0x170000;
        int sizeY = 0x170000;
        int endX;
        int endY;

        if (type == 10) {
            // Orbiting shot: from the previous angle to the current one.
            int currAngle = travelled[idx] >> 5;
            int prevAngle = travelled[idx] - timeDelta * speed[idx] >> 5;
            endX = posX[idx] + 68 * Maya.cos(currAngle);
            endY = posY[idx] + 68 * Maya.sin(currAngle);
            startX = posX[idx] + 68 * Maya.cos(prevAngle);
            startY = posY[idx] + 68 * Maya.sin(prevAngle);
        } else if (type != 1 && type != 3 && type != 2) {
            // Thrown shot: out along the aimed line and back again.
            int flown = travelled[idx];
            int half = speed[idx] >> 1;
            if (flown > half) {
                flown = half - (flown - half);
            }
            int ease = half - 200;
            int envelope;

            if (flown < ease) {
                envelope = (flown << 15) / (ease + 200);
            } else {
                int over = flown - ease;
                int span = 200 + ease;
                int invScale = (ease << 15) / span;
                int curve = (over << 15) / 200 * (6553600 / span) >> 15;
                envelope = invScale + (curve * curve >> 15);
            }

            int advance = envelope * targetDistance[idx] >> 15;
            if (travelled[idx] >= speed[idx]) {
                // Flight complete.
                state[idx] = 0;
                dirty[idx] = true;
            }
            endX = originX[idx] + velX[idx] * advance;
            endY = originY[idx] + velY[idx] * advance;
            sizeX = 0xA0000;
            sizeY = 0xA0000;

            travelled[idx] += timeDelta;
        } else {
            // Straight-line integration.
            endX = posX[idx] + velX[idx] * timeDelta;
            endY = posY[idx] + velY[idx] * timeDelta;
            if (isOutOfBounds(idx)) {
                state[idx] = 0;
                dirty[idx] = true;
            }
            if (type == 3) {
                sizeX = 0x170000;
                sizeY = 0x170000;
            } else if (type == 2) {
                sizeX = 0x20000;
                sizeY = 0x20000;
            }
        }

        // Sweep the shot's box along the displacement vector.
        int dx = endX - startX;
        int dy = endY - startY;
        int shift = Maya.distanceClass(dx, dy);
        int stepX = dx >> shift;
        int stepY = dy >> shift;

        int shotW = sizeX - (sizeX >> 1);
        int shotH = sizeY - (sizeY >> 1);
        int boxX = startX - (shotW >> 1);
        int boxY = startY - (shotH >> 1);
        boolean canHitPlayer = true;
        Unit p = Maya.player;
        if (p.isCoolingDown()) {
            canHitPlayer = false;
        }

        // Direction for knockback.
        int hitDir;
        if (Math.abs(stepX) > Math.abs(stepY)) {
            hitDir = 3;
            if (stepX < 0) {
                hitDir = 0;
            }
        } else {
            hitDir = 2;
            if (stepY < 0) {
                hitDir = 1;
            }
        }

        for (int steps = 1 << shift; steps >= 1; steps--) {
            if (type == 2) {
                int enemyCount = Maya.enemyCount;
                for (int k = 0; k < enemyCount; k++) {
                    Unit e = Maya.enemies[k];
                    if (e.state != 4
                            && e.height < p.frameHeight
                            && (e.commandTimer <= 0 || e.commandTimer > 1000)
                            && e.containsPoint(boxX, boxY)) {
                        state[idx] = 0;
                        dirty[idx] = true;
                        if ((e.level & 1) == 0
                                && (e.typeId != 3 || e.state != 3)) {
                            e.takeDamage(damage[idx]);
                            e.startKnockback(hitDir);
                        } else {
                            e.takeDamage(0);
                        }
                        return;
                    }
                }
            } else if (Maya.reflectShield > 0 && type != 10 && type != 0) {
                if ((type == 1 || type == 3) && !reflected[idx]
                        && boxX < p.worldX + 851968 && boxX + shotW >= p.worldX - 851968) {
                    int attackY = Unit.getAttackY();
                    if (boxY < attackY + 1114112 && boxY + shotH >= attackY - 1114112) {
                        // Reflect the shot once.
                        reflected[idx] = true;
                        int centerX = boxX + (shotW >> 1);
                        int centerY = boxY + (shotH >> 1);
                        if (centerX < p.worldX && stepX > 0 || centerX >= p.worldX && stepX < 0) {
                            velX[idx] = -velX[idx];
                            stepX = -stepX;
                        }
                        if (centerY < attackY && stepY > 0 || centerY >= attackY && stepY < 0) {
                            velY[idx] = -velY[idx];
                            stepY = -stepY;
                        }
                        Maya.reflectCharges--;
                        if (Maya.reflectCharges == 0) {
                            Maya.reflectShield = 0;
                        }
                    }
                }
            } else if (canHitPlayer && Unit.overlaps(boxX, boxY, shotW, shotH, p)) {
                canHitPlayer = false;
                if (p.takeDamage(damage[idx])) {
                    p.startKnockback(hitDir);
                }
            }
            boxX += stepX;
            boxY += stepY;
        }

        setPosition(boxX + (shotW >> 1), boxY + (shotH >> 1), idx);
    }

    /**
     * Tests whether the shot is outside the map bounds plus a margin of
     * {@code 0x220000}.
     */
    private static boolean isOutOfBounds(int idx) {
        int x, y, minX, minY;
        x = posX[idx];
        y = posY[idx];
        minX = -0x220000;
        minY = -0x220000;

        return x < minX
                || y < minY
                || x > Maya.mapWidth * 0x110000 + 0x220000
                || y > Maya.mapHeight * 0x110000 + 0x220000;
    }

    /**
     * Points the shot at a target and starts it.
     *
     * <p>Thrown shots (kind 0) store their start point, a unit direction,
     * the distance to the target and a flight time of
     * {@code speedUnits * distance + 400}.  Other shots get a velocity of
     * {@code speedUnits << 7} towards the target.</p>
     *
     * @param targetX    the target position in whole units.
     * @param targetY    the target position in whole units.
     * @param speedUnits the shot speed.
     * @param shotIndex  slot index.
     */
    public static void aim(int targetX, int targetY, int speedUnits, int shotIndex) {
        int deltaX = targetX - posXHi[shotIndex];
        int deltaY = targetY - posYHi[shotIndex];
        int dist = Maya.approxDistance(deltaX, deltaY);
        int vx, vy;

        if (kind[shotIndex] == 0) {
            vx = deltaX << 16;
            vy = deltaY << 16;
            originX[shotIndex] = posX[shotIndex];
            originY[shotIndex] = posY[shotIndex];
            speed[shotIndex] = speedUnits;
            if (dist != 0) {
                speed[shotIndex] *= dist;
                speed[shotIndex] += 400;
            }
            targetDistance[shotIndex] = dist;
        } else {
            int scaledSpeed = speedUnits << 7;
            vx = deltaX * scaledSpeed;
            vy = deltaY * scaledSpeed;
        }

        if (dist != 0) {
            vx /= dist;
            vy /= dist;
        }

        reflected[shotIndex] = false;
        travelled[shotIndex] = 0;
        velX[shotIndex] = vx;
        velY[shotIndex] = vy;
        state[shotIndex] = 1;
        dirty[shotIndex] = false;
    }
}
