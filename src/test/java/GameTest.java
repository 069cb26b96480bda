/*
 * Drives the running MIDlet through Host on the real stage data. The host starts once per class,
 * each test begins a new game in the town, and the @After step presses the right soft key until
 * mode 0 shows page 1. Tests place the player on a tile, press or hold keys, and poll Maya's
 * static state, the Renderer panel and ShotPool until a condition holds.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Play in the running MIDlet on the real stages; each test starts a new game and ends on the main menu. */
public class GameTest {
    static Maya game;

    @BeforeClass
    public static void start() {
        game = Host.start();
        Host.toMainMenu();
    }

    @Before
    public void newGame() {
        Host.newGame();
    }

    @After
    public void backToMainMenu() {
        Host.pressUntil(Host.RIGHT_SOFT, "main menu", () -> SettingsStore.getMode() == 0 && SettingsStore.page == 1);
        Host.waitPage(1);
    }

    /** Walks from the tile below the door through it, and waits until the stage runs. */
    static void throughDoor(int stage) {
        // loadStage sets Maya.stage before it builds the new player, so also waiting for a
        // different player object means the load got past that point.
        Unit old = Maya.player;
        Host.place(10, 2);
        Host.hold(Host.UP, "stage " + stage, () -> Maya.stage == stage && Maya.player != old);
        Host.waitForPlay();
    }

    static Unit unit(int typeId) {
        for (int i = 0; i < Maya.unitCount; i++) {
            if (Maya.units[i].typeId == typeId) {
                return Maya.units[i];
            }
        }
        throw new AssertionError("no unit " + typeId);
    }

    /** Places the player {@code tiles} tiles beside the unit on its row; returns the key that faces it. */
    static int beside(Unit u, int tiles) {
        int tileX = u.x / Maya.tileSize;
        // For a unit on column 10 with tiles 3, the player goes to column 7 facing right; on
        // column 3 it goes to column 6 facing left, since 3 is not above 4.
        boolean fromLeft = tileX > tiles + 1;
        Host.place(fromLeft ? tileX - tiles : tileX + tiles, u.y / Maya.tileSize);
        return fromLeft ? Host.RIGHT : Host.LEFT;
    }

    @Test
    public void newGameStartsTheTownWithItsTrack() {
        assertEquals(0, Maya.stage);
        assertEquals(0, Maya.gameMode);
        assertEquals(2, Maya.unitCount);
        assertEquals(100, Maya.player.health);
        assertTrue(Host.musicPlaying());
    }

    @Test
    public void wallsStopThePlayerKeyUpStopsItAndTheViewFollows() {
        Host.place(5, 16);
        Host.hold(Host.LEFT, "the west wall", () -> {
            int x = Maya.player.x;
            Host.sleep(200);
            return x == Maya.player.x;
        });
        assertEquals(1, Maya.player.x / Maya.tileSize);
        Host.place(18, 22);
        Host.press(Host.DOWN);
        int y = Maya.player.y;
        Host.sleep(200);
        assertEquals(y, Maya.player.y);
        // Hiding the canvas holds play, so the painted frame shows where the player stands now;
        // the star key resumes it.
        game.canvas.hideNotify();
        Image screen = Image.createImage(GameMidlet.screenWidth, GameMidlet.screenHeight);
        game.paint(screen.getGraphics(), true);
        Host.press('*');
        // paint clamps the camera to the map's edge, so a player near the far corner must still
        // appear in the image.
        assertTrue("the player in the far corner is on screen", Host.shows(screen, GameMidlet.screenHeight, 0xE0C040));
    }

    @Test
    public void aHeldKeyKeepsWorkingAfterAMessageCloses() {
        Host.place(7, 4);
        // A bare keyPressed with no release leaves keyDown set, so each update keeps pushing the
        // player left.
        game.canvas.keyPressed(Host.LEFT);
        Host.waitFor("the sign", () -> Renderer.panelOpen);
        Host.press(Host.FIRE);
        assertFalse(Renderer.panelOpen);
        int x = Maya.player.x;
        // keyRepeated runs onKeyPressed again; walking must resume once the open panel no longer
        // locks input.
        game.canvas.keyRepeated(Host.LEFT);
        Host.waitFor("walking on", () -> Maya.player.x < x - 10);
        game.canvas.keyReleased(Host.LEFT);
    }

    @Test
    public void townPeopleWanderAndTalk() {
        Unit npc = unit(8);
        int x = npc.worldX;
        int y = npc.worldY;
        Host.waitFor("the townsman walks", () -> npc.worldX != x || npc.worldY != y);
        Host.place(npc.x / Maya.tileSize, npc.y / Maya.tileSize);
        // In town a bump locks the target and update opens the panel with the player's line id,
        // which here must be the townsman's own line.
        Host.waitFor("his line", () -> Renderer.panelOpen && ResourceLoader.getString(npc.lineId).equals(Renderer.text));
        Host.press(Host.FIRE);
        // FIRE on the last page in town mode clears the target before the panel closes.
        assertFalse(Renderer.panelOpen);
        assertEquals(-1, Maya.player.targetId);
    }

    @Test
    public void signInnSavePointSmithAndHerb() {
        Host.place(4, 5);
        Host.hold(Host.UP, "the sign", () -> Renderer.panelOpen && ResourceLoader.getString(29).equals(Renderer.text));
        Host.press(Host.FIRE);

        Maya.player.health = 40;
        Host.place(15, 5);
        Host.hold(Host.UP, "the inn", () -> Maya.restTime > 0);
        assertTrue(Maya.isInputLocked());
        assertEquals(10, Maya.player.getFrameIndex());
        Host.press(Host.FIRE);
        Host.waitFor("rested", () -> Maya.restTime <= 0);
        assertEquals(100, Maya.player.health);

        // Setting 8 is cleared so that the save zone setting it back to 1 proves saveState ran.
        SettingsStore.setSetting(8, 0);
        Host.place(4, 20);
        Host.hold(Host.UP, "the save point", () -> SettingsStore.getSetting(8) == 1);
        Host.press(Host.FIRE);

        Host.place(15, 20);
        // The smith zone raises upgrades[upgradeIndex]; the check expects that entry to be 4.
        Host.hold(Host.UP, "the smith", () -> Maya.upgrades[4] == 1);
        Host.press(Host.FIRE);

        Maya.player.health = 50;
        Host.place(10, 18);
        // The herb is item 0, for which update passes min(25, maxHealth - health) to gainHealth,
        // here 25.
        Host.hold(Host.UP, "the herb", () -> Maya.player.health > 50);
        assertTrue(Maya.healFlash > 0);
    }

    @Test
    public void theRelicOpensTheSealedDoorBackToTown() {
        throughDoor(1);
        assertEquals(1, Maya.gameMode);
        Host.place(10, 1);
        // Before the relic the door only speaks: a blocked player shows a text and the stage stays
        // 1.
        Host.hold(Host.UP, "the sealed door speaks", () -> Renderer.panelOpen && ResourceLoader.getString(34).equals(Renderer.text));
        assertEquals(1, Maya.stage);
        Host.press(Host.FIRE);

        Host.place(10, 4);
        Host.hold(Host.UP, "the relic", () -> Maya.progress == 1);
        // The relic is item 3: its text and a 1500 ms freeze, during which input is locked.
        Host.waitFor("its message", () -> Maya.freezeTime > 0 && ResourceLoader.getString(33).equals(Renderer.text));
        Host.press(Host.FIRE);
        Host.waitFor("the freeze ends", () -> Maya.freezeTime <= 0);
        throughDoor(0);
    }

    @Test
    public void battleUnitsStrikeLeapAndShoot() {
        throughDoor(1);
        Host.place(10, 12);
        boolean[] seen = new boolean[3];
        // The flags only ever turn on, so a blow, leap or shot seen in any poll counts even if it
        // is over by the next.
        Host.waitFor("a blow, a leap, straight and orbiting shots", () -> {
            seen[0] |= Maya.player.health < 100;
            seen[1] |= unit(1).height > 0;
            for (int i = 0; i < ShotPool.count; i++) {
                seen[2] |= ShotPool.state[i] == 1 && ShotPool.kind[i] == 1;
            }
            return seen[0] && seen[1] && seen[2] && ShotPool.state[unit(9).slotIds[0]] == 1;
        });
    }

    @Test
    public void shotsHitEnemiesUntilTheyFallAndVanish() {
        throughDoor(1);
        Unit melee = unit(5);
        Host.waitFor("the brawler falls", () -> {
            Host.press(beside(melee, 3));
            Host.press(Host.FIRE);
            // The brawler moves, so each poll faces it again, fires once and gives the shot 300 ms
            // to land.
            Host.sleep(300);
            return !melee.isAlive();
        });
        Host.waitFor("it vanishes", () -> melee.state == 4);
        assertEquals(2, Maya.enemiesAlive);
    }

    @Test
    public void bumpingLocksOnThenDamages() {
        throughDoor(1);
        Unit melee = unit(5);
        Host.waitFor("a bump that locks on, then one that hurts", () -> {
            long end = System.currentTimeMillis() + 1000;
            // Each try steps toward the brawler for at most a second; a first contact may only
            // lock on, so tries repeat until both are seen.
            Host.hold(beside(melee, 1), "a step", () -> System.currentTimeMillis() > end
                    || Maya.player.targetId == melee.groupId && melee.health < melee.maxHealth);
            return Maya.player.targetId == melee.groupId && melee.health < melee.maxHealth;
        });
    }

    @Test
    public void theShieldHalvesBlowsAndTheMirrorTurnsShotsBack() {
        throughDoor(1);
        Host.place(3, 21);
        Host.hold(Host.UP, "the shield", () -> Maya.shieldActive == 1);
        Host.place(16, 21);
        Host.hold(Host.UP, "the mirror", () -> Maya.reflectShield == 1);
        assertEquals(3, Maya.shieldHits);
        assertEquals(3, Maya.reflectCharges);
        Host.place(10, 12);
        Host.waitFor("a shielded blow and a mirrored shot", () -> Maya.shieldHits < 3 && Maya.reflectCharges < 3);
    }

    @Test
    public void deathLeadsToGameOver() {
        throughDoor(1);
        Maya.player.health = 1;
        Host.place(10, 12);
        Host.waitFor("the fall", () -> !Maya.player.isAlive());
        assertTrue(Maya.player.getFrameIndex() >= 15);
        // Page 12 is the screen update loads once the player is dead and its stun time is over.
        Host.waitPage(12);
    }

    @Test
    public void softKeysInPlayOpenTheGameMenuAndLeave() {
        Host.place(4, 5);
        Host.hold(Host.UP, "the sign", () -> Renderer.panelOpen && ResourceLoader.getString(29).equals(Renderer.text));
        Host.press(Host.LEFT_SOFT);
        Host.waitPage(10);
        assertEquals("Select/Back", Host.softKeys());
        // The first entry goes back to play, and show reopens the panel with its stored placement
        // and text.
        Host.pick(0);
        Host.waitFor("play again, the sign still open", () -> SettingsStore.getMode() == 1
                && Renderer.panelOpen && ResourceLoader.getString(29).equals(Renderer.text));
        Host.waitFor("game soft keys", () -> "Menu/Quit".equals(Host.softKeys()));
        Host.press(Host.FIRE);
        Host.press(Host.LEFT_SOFT);
        Host.waitPage(10);
        Host.pick(1);
        Host.waitPage(1);
        Host.newGame();
    }

    @Test
    public void pauseHoldsPlayAndStarResumesWithoutAJump() {
        game.canvas.hideNotify();
        int clock = Maya.clock;
        Host.sleep(1000);
        assertEquals(clock, Maya.clock);
        Host.press('*');
        Host.waitFor("play again", () -> Maya.clock != clock);
        // update advances by at most 500 ms per step, so the paused second cannot arrive in one
        // jump.
        assertTrue(Maya.clock - clock < 200);
    }
}
