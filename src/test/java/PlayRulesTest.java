/*
 * Checks movement, collision, doors, zones, items, damage and shot flight and hits in Unit and
 * ShotPool, with the MIDlet's loop ended so time passes only when a test calls tick or updateAll.
 * Those classes read the map, counts, upgrades and player from Maya's statics, so room() resets
 * them all before each test and unit() puts one configured unit in Maya.units. x and y are pixels;
 * worldX, worldY and shot positions are pixels shifted left by 16.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules play rests on, in Unit and ShotPool, on small maps with the MIDlet's loop stopped. */
public class PlayRulesTest {
    static final int T = Maya.tileSize;
    Unit player;

    @BeforeClass
    public static void host() {
        Host.startStopped();
    }

    /** An 8x6 room walled all round, the player at tile (5, 3), nothing else. */
    @Before
    public void room() {
        Maya.mapWidth = 8;
        Maya.mapHeight = 6;
        Maya.mapTiles = new byte[8 * 6];
        for (int i = 0; i < Maya.mapTiles.length; i++) {
            int x = i % 8;
            int y = i / 8;
            // Index i is y * 8 + x; tile value 1 fills columns 0 and 7 and rows 0 and 5, so the
            // open floor is columns 1 to 6 by rows 1 to 4.
            Maya.mapTiles[i] = (byte) (x == 0 || y == 0 || x == 7 || y == 5 ? 1 : 0);
        }
        Maya.gameMode = 1;
        Maya.stage = 0;
        Maya.progress = 0;
        Maya.stageProgress = new int[2];
        Maya.upgrades = new int[6];
        Maya.unitCount = 0;
        Maya.propCount = 0;
        Maya.enemyCount = 0;
        Maya.zoneCount = 0;
        Maya.itemData = null;
        Maya.exitCount = 0;
        Maya.shieldActive = 0;
        Maya.reflectShield = 0;
        ShotPool.clearFrom(0);
        player = new Unit(0, 0, Image.createImage(16 * 18, 24));
        player.setTilePos(5 * T + 8, 3 * T + 8);
        player.health = 100;
        player.maxHealth = 100;
        player.damage = 10;
        player.targetId = -1;
        player.zoneIndex = -1;
        // A cooldown of -1 lets takeDamage land a hit, while 0 refuses it; a zoneIndex of -1 means
        // no zone reached.
        player.cooldown = -1;
        Maya.player = player;
    }

    static Unit unit(int tileX, int tileY) {
        Unit u = new Unit(1, 5, Image.createImage(18 * 12, 22));
        Maya.units = new Unit[]{u};
        Maya.unitCount = 1;
        u.configure(0, 8, 30, 0, 400, 0, 6, 0, 1500, 0, 0, 0, 0, 0, 80, 0);
        u.placeAt(1, 0, tileX, tileY);
        u.cooldown = -1;
        return u;
    }

    /** Walks the player for ms milliseconds with one key held, clearing alreadyHit after each update as Maya does. */
    void walk(int key, int ms) {
        player.pressKey(key);
        // One tick per 20 ms, so 1000 ms make 50 ticks; clearing alreadyHit after each lets a prop
        // or unit be struck again on the next tick.
        for (int t = 0; t < ms; t += 20) {
            player.tick(20, Maya.mapTiles);
            for (int i = 0; i < Maya.propCount; i++) {
                Maya.props[i].alreadyHit = false;
            }
            for (int i = 0; i < Maya.unitCount; i++) {
                Maya.units[i].alreadyHit = false;
            }
        }
        player.clearKeys();
    }

    @Test
    public void wallsAndSolidPropsStopAWalk() {
        // Key 3 walks left: from tile 5 the player stops inside tile 1, against the wall in column
        // 0.
        walk(3, 1000);
        assertEquals(1, player.x / T);
        assertTrue(player.x > T);

        // A rock prop at tile (4, 3) stops a walk from tile 6 at its right edge, with worldX and
        // halfWidth both in shifted units.
        Unit rock = new Unit(2, 15, Image.createImage(17 * 4, 17));
        rock.setTilePos(4 * T + 8, 3 * T + 8);
        Maya.props = new Unit[]{rock};
        Maya.propData = new byte[][]{{0, 0, 100}};
        Maya.propCount = 1;
        player.setTilePos(6 * T + 8, 3 * T + 8);
        walk(3, 1000);
        assertTrue(player.worldX >= rock.worldX + rock.halfWidth);
    }

    @Test
    public void aDoorIsSealedUntilItsProgressThenFinishes() {
        // Tile 5 is (5, 0), the wall right above the player; tileTypes maps its value 2 to type 1,
        // and key 0 walks up into it.
        Maya.mapTiles[5] = 2;
        Maya.tileTypes = new int[]{0, 1, 1};
        Maya.exitData = new byte[]{5, 0, 34, 1, 0, 1};
        Maya.exitCount = 1;
        walk(0, 1000);
        assertTrue(player.blocked);
        // The door blocks and reports 34, the third byte of its record, but finishes the stage
        // only once progress is 1.
        assertEquals(34, player.exitIndex);
        assertFalse(player.finished);
        Maya.progress = 1;
        walk(0, 300);
        assertTrue(player.finished);
    }

    @Test
    public void zonesReportWhenOpenReachedAndNotUsedUp() {
        Maya.zoneData = new byte[]{5, 3, 3, 32, 0, 0, 2, 2, 0, 29, 0, 1};
        Maya.zoneFlags = new byte[12];
        Maya.zoneFlags[0] = 1;
        Maya.zoneFlags[1] = 1;
        Maya.zoneCount = 2;
        Maya.upgradeIndex = 4;
        Maya.upgrades[4] = 3;
        player.tick(20, Maya.mapTiles);
        // With upgradeIndex 4, upgrades[4] at 3 hides the zone under the player; at 2 it reports
        // index 0, while the zone at (2, 2) needs progress 1 and until then leaves zoneIndex at
        // its last value.
        assertEquals("a used-up smith", -1, player.zoneIndex);
        Maya.upgrades[4] = 2;
        player.tick(20, Maya.mapTiles);
        assertEquals(0, player.zoneIndex);
        player.setTilePos(2 * T + 8, 2 * T + 8);
        player.tick(20, Maya.mapTiles);
        assertEquals("a zone that needs progress 1", 0, player.zoneIndex);
        Maya.progress = 1;
        player.tick(20, Maya.mapTiles);
        assertEquals(1, player.zoneIndex);
    }

    @Test
    public void itemsAreTakenOnceInTheirProgressWindowAndCountMissions() {
        // Two 10-byte item records on the player's tile. The second is taken first at progress 0,
        // its first byte set to -1 to mark it gone, and counts a mission in stageProgress[0]. The
        // first is taken only at progress 1 and raises progress to 2, after which nothing is left.
        Maya.itemData = new byte[]{
            1, 5, 3, 1, 1, 3, 1, 1, 1, 0,
            1, 5, 3, 1, 1, 2, 0, 0, 1, 1};
        player.tick(20, Maya.mapTiles);
        assertEquals(2, player.itemId);
        assertEquals(-1, Maya.itemData[10]);
        assertEquals(1, Maya.stageProgress[0]);
        assertEquals(0, Maya.progress);
        player.itemId = -1;
        Maya.progress = 1;
        player.tick(20, Maya.mapTiles);
        assertEquals(3, player.itemId);
        assertEquals(2, Maya.progress);
        player.itemId = -1;
        player.tick(20, Maya.mapTiles);
        assertEquals(-1, player.itemId);
    }

    @Test
    public void takeDamageKeepsInvulnerabilityShieldAndUpgradesAndKills() {
        player.cooldown = 0;
        assertFalse(player.takeDamage(10));
        player.cooldown = -1;
        assertTrue(player.takeDamage(10));
        // A 10-point hit leaves 90 to 93, so up to 3 points may be taken off, and a second hit
        // straight after is refused.
        assertTrue(player.health >= 90 && player.health <= 93);
        assertFalse("invulnerable after a hit", player.takeDamage(10));

        player.cooldown = -1;
        player.health = 100;
        Maya.shieldActive = 1;
        Maya.shieldHits = 1;
        // With one shield hit left, a 20-point hit costs at most 10 and uses the shield up;
        // upgrades[5] then cuts a 40-point hit to at most 30.
        player.takeDamage(20);
        assertTrue(player.health >= 90);
        assertEquals(0, Maya.shieldActive);

        player.cooldown = -1;
        player.health = 100;
        Maya.upgrades[5] = 1;
        player.takeDamage(40);
        assertTrue(player.health >= 70);

        player.cooldown = -1;
        // An overkill clamps health at 0 and stuns for 2000 ms.
        player.takeDamage(200);
        assertFalse(player.isAlive());
        assertEquals(2000, player.stunTime);
        assertEquals(0, player.health);
    }

    @Test
    public void aTownUnitWalksOnAfterAnAttackEnds() {
        Maya.gameMode = 0;
        Unit townsman = unit(2, 2);
        townsman.resetAttack();
        int x = townsman.worldX;
        int y = townsman.worldY;
        // 250 ticks of 20 ms in town mode must move the townsman from where its attack ended.
        for (int t = 0; t < 5000; t += 20) {
            townsman.tick(20, Maya.mapTiles);
        }
        assertTrue(townsman.worldX != x || townsman.worldY != y);
    }

    @Test
    public void theSmithsUpgradeDoublesALockedOnBump() {
        Unit foe = unit(4, 3);
        foe.configure(0, 0, 100, 0, 400, 0, 6, 0, 1500, 0, 0, 0, 0, 0, 80, 0);
        foe.cooldown = -1;
        player.targetId = foe.groupId;
        player.facing = 0;
        Maya.upgrades[4] = 3;
        // The player stands 9 px right of the foe, facing and targeting it, and three 20 ms ticks
        // walking left bump it: 2 x 10 = 20, less a quarter (5), leaves 100 - 15 = 85 at most.
        player.setTilePos(foe.x + 9, foe.y);
        walk(3, 60);
        assertTrue("hit for 2 x 10, less at most a quarter: " + foe.health, foe.health <= 85);
    }

    @Test
    public void straightShotsFlyAndStopOutsideTheMap() {
        int shot = ShotPool.spawn(1);
        ShotPool.setPosition(40 << 16, 40 << 16, shot);
        ShotPool.aim(140, 40, 10, shot);
        ShotPool.updateAll(100);
        // Speed 10 moves 1280 shifted units per ms, so 100 ms give 128000 >> 16 = 1 px, and the
        // shot stays in flight (state 1).
        assertEquals(40 + 1280 * 100 / 65536, ShotPool.posXHi[shot]);
        assertEquals(40, ShotPool.posYHi[shot]);
        assertEquals(1, ShotPool.state[shot]);
        ShotPool.setPosition(-40 << 16, 40 << 16, shot);
        // Placed at x = -40, off the map, the shot stops (state 0) on the next update.
        ShotPool.updateAll(10);
        assertEquals(0, ShotPool.state[shot]);
    }

    @Test
    public void thrownShotsGoOutAndComeBack() {
        int shot = ShotPool.spawn(0);
        ShotPool.setPosition(20 << 16, 20 << 16, shot);
        ShotPool.aim(70, 20, 4, shot);
        int farthest = 0;
        int time = 0;
        while (ShotPool.state[shot] == 1 && time < 2000) {
            ShotPool.updateAll(20);
            time += 20;
            // Thrown 50 px at speed 4, the shot turns back after 30 to 50 px; the update that ends
            // it back at x 20 starts at 4 * 50 + 400 = 600 ms.
            farthest = Math.max(farthest, ShotPool.posXHi[shot] - 20);
        }
        assertTrue("reach " + farthest, farthest > 30 && farthest <= 50);
        assertEquals(4 * 50 + 400, time - 20);
        assertEquals(20, ShotPool.posXHi[shot]);
    }

    @Test
    public void orbitingShotsCircleTheirUnitUntilTheirLifeEnds() {
        Maya.gameMode = 0;
        int shot = ShotPool.spawn(10);
        ShotPool.speed[shot] = 4;
        ShotPool.activate(shot);
        for (int t = 0; t < 5; t++) {
            // Reset to (60, 60) before each update, the shot lands within about 2 px of a 68 px
            // circle round that point; 12000 ms more later end its life with state 2.
            ShotPool.setPosition(60 << 16, 60 << 16, shot);
            ShotPool.updateAll(100);
            int dx = ShotPool.posXHi[shot] - 60;
            int dy = ShotPool.posYHi[shot] - 60;
            assertTrue(Math.abs(dx * dx + dy * dy - 68 * 68) < 2 * 68 * 2);
        }
        // One update sweeps the whole arc turned (4 per ms): the player halfway along it is hit.
        ShotPool.damage[shot] = 10;
        ShotPool.travelled[shot] = 128 << 5;
        ShotPool.setPosition((player.x - 39) << 16, Unit.getAttackY() - (56 << 16), shot);
        ShotPool.updateAll(800);
        assertTrue(player.health < 100);
        ShotPool.updateAll(12000);
        assertEquals(2, ShotPool.state[shot]);
        Maya.gameMode = 1;
        assertEquals("stopped at once in battle", 2, ShotPool.state[ShotPool.spawn(10)]);
    }

    @Test
    public void thePlayersShotHitsAnEnemy() {
        Unit foe = unit(3, 3);
        Maya.enemies = Maya.units;
        Maya.enemyCount = 1;
        int shot = ShotPool.spawn(2);
        ShotPool.damage[shot] = 10;
        int y = (foe.worldY >> 16) - foe.frameHeight / 2;
        ShotPool.setPosition(player.worldX, y << 16, shot);
        // Fired left from the player at the foe's mid-height, speed 100: the hit stops the shot
        // (state 0), cuts the foe below 30 and knocks it back for 200 ms.
        ShotPool.aim(0, y, 100, shot);
        for (int t = 0; t < 10 && ShotPool.state[shot] == 1; t++) {
            ShotPool.updateAll(50);
        }
        assertEquals(0, ShotPool.state[shot]);
        assertTrue(foe.health < 30);
        assertEquals(200, foe.knockbackTime);
    }

    @Test
    public void shotsHitThePlayerOrAreTurnedBackByTheMirror() {
        player.setTilePos(1 * T + 8, 4 * T + 8);
        int y = Unit.getAttackY() >> 16;
        // Half a shot's height (6 px) below the player's box (6 px under its middle) passes by.
        int shot = ShotPool.spawn(1);
        ShotPool.damage[shot] = 10;
        ShotPool.setPosition((player.x + 30) << 16, (y + 13) << 16, shot);
        ShotPool.aim(player.x - 30, y + 13, 20, shot);
        for (int t = 0; t < 100; t++) {
            ShotPool.updateAll(20);
        }
        assertEquals(100, player.health);

        shot = ShotPool.spawn(1);
        ShotPool.damage[shot] = 10;
        ShotPool.setPosition((player.x + 30) << 16, y << 16, shot);
        ShotPool.aim(player.x - 30, y, 20, shot);
        for (int t = 0; t < 100 && player.health == 100; t++) {
            ShotPool.updateAll(20);
        }
        assertTrue(player.health < 100);
        // A shot at the attack height hits, and flying left it pushes the player left.
        assertTrue(player.pushX < 0);

        // A shot right of the player flying left is turned back; the player's y is far from its x.
        ShotPool.deactivate(shot);
        Maya.reflectShield = 1;
        // With the mirror on and three charges, one update turns a shot 12 px to the player's
        // right back rightwards and spends one charge.
        Maya.reflectCharges = 3;
        assertTrue(player.worldY > player.worldX + (40 << 16));
        shot = ShotPool.spawn(1);
        ShotPool.setPosition((player.x + 12) << 16, y << 16, shot);
        ShotPool.aim(player.x - 30, y, 20, shot);
        ShotPool.updateAll(20);
        assertTrue(ShotPool.velX[shot] > 0);
        assertEquals(2, Maya.reflectCharges);
    }
}
