import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The game MIDlet that the host starts.
 *
 * <p>Holds the shared game state that {@link Unit}, {@link ShotPool} and
 * {@link GameMidlet} read as {@code Maya.xxx}, fills the start-up hooks of
 * {@link GameMidlet}, and is the {@link CanvasHandler} of mode 1 (play).</p>
 */
public class Maya extends GameMidlet {

    // -------------------------------------------------------------------------
    // Constants
    // -------------------------------------------------------------------------

    /** Tile edge in pixels. */
    static final int tileSize = 17;

    /** Shot slots per unit, and the unit count the shot pool is sized for. */
    static final int maxEnemies = 8;

    /** String ids of the game's own texts in {@code dialog.t}. */
    private static final int STR_PRESS_KEY = 23;
    private static final int STR_MENU = 24;
    private static final int STR_QUIT = 25;
    private static final int STR_HP = 26;
    private static final int STR_RELIC = 33;
    private static final int STR_FOE = 36;
    private static final int STR_SHIELD = 37;
    private static final int STR_REFLECT = 38;

    // -------------------------------------------------------------------------
    // Shared game state
    // -------------------------------------------------------------------------

    private static final Random random = new Random();

    /** Milliseconds of play. */
    static int clock = 0;

    static int stage = 0;

    /** 0 town (units wander and talk), 1 battle (units attack). */
    static int gameMode = 0;

    /** Missions done over the whole game. */
    static int progress = 0;

    /** Missions done on each stage. */
    static int[] stageProgress = new int[2];

    static int[] upgrades = new int[6];

    /** Which entry of {@link #upgrades} the stage's upgrade zone raises. */
    static int upgradeIndex = 0;

    static int mapWidth = 0;
    static int mapHeight = 0;
    static byte[] mapTiles = null;

    /** Collision type of each tile id; 0 is free. */
    static int[] tileTypes = {0, 1, 1};

    static Unit player = null;
    static Unit[] units = null;
    static int unitCount = 0;

    /** The units the player's shots can hit. */
    static Unit[] enemies = null;
    static int enemyCount = 0;
    static int enemiesAlive = 0;

    static Unit[] props = null;
    static int propCount = 0;
    static byte[][] propData = null;

    static byte[] zoneData = null;
    static int zoneCount = 0;
    static byte[] zoneFlags = new byte[2 * 6];

    static byte[] itemData = null;
    static byte[] exitData = null;
    static int exitCount = 0;

    static int freezeTime = 0;
    static int restTime = 0;
    static int riseTime = 0;
    static int chargeTime = 0;
    static int healFlash = 0;

    static int shieldActive = 0;
    static int shieldHits = 0;
    static int reflectShield = 0;
    static int reflectCharges = 0;

    /** Passes of the splash step. */
    static int waitTicks = 0;

    static boolean active = false;
    static boolean resetPending = false;
    static boolean keyDown = false;

    /** Direction of the held key: 0 up, 1 right, 2 down, 3 left. */
    static int keyState = 0;

    static boolean redrawHud = false;
    static boolean redrawScene = false;

    /** Whether the stage's data marks its mission as the final one. */
    private static boolean finalMission = false;

    // -------------------------------------------------------------------------
    // MIDlet state
    // -------------------------------------------------------------------------

    /** Time the splash has been shown. */
    private int splashTime = 0;

    /** Set once a key came on the title. */
    private boolean titleKey = false;

    /** Whether the music follows setting 9 as "on". */
    private boolean soundOn = false;

    /** The game's soft keys. */
    private Command menuCommand = null;
    private Command quitCommand = null;

    /** First of the player's two shot slots. */
    private int playerShot = 0;

    /** The last zone the player entered on this stage. */
    private int zone = -1;

    /** The loop's total time at the last update of play. */
    private int lastTotal = 0;

    static {
        ResourceLoader.r_lang = 2;
    }

    // =========================================================================
    // Helpers read by Unit and ShotPool
    // =========================================================================

    /** Returns a non-negative random int. */
    static int randomInt() {
        return random.nextInt() >>> 1;
    }

    /** Sine of {@code a} (512 steps a turn), amplitude 65536. */
    static int sin(int a) {
        return (int) (Math.sin((a & 511) * Math.PI / 256) * 65536);
    }

    /** Cosine of {@code a} (512 steps a turn), amplitude 65536. */
    static int cos(int a) {
        return sin(a + 128);
    }

    /**
     * Returns the smallest shift that brings the larger of |dx| and |dy|
     * (16.16) down to 2 pixels or less.
     */
    static int distanceClass(int dx, int dy) {
        int m = Math.max(Math.abs(dx), Math.abs(dy));
        int s = 0;
        while ((m >> s) > 0x20000) {
            s++;
        }
        return s;
    }

    /** The larger of |dx| and |dy| plus half the smaller. */
    static int approxDistance(int dx, int dy) {
        dx = Math.abs(dx);
        dy = Math.abs(dy);
        return Math.max(dx, dy) + (Math.min(dx, dy) >> 1);
    }

    /** Counts a mission as done, over the whole game or on this stage. */
    static void completeMission(boolean global) {
        if (global) {
            progress++;
        } else {
            stageProgress[stage]++;
        }
    }

    static boolean isFinalMission() {
        return finalMission;
    }

    /** Input is locked while a message panel is open, or a freeze or rest runs. */
    static boolean isInputLocked() {
        return Renderer.panelOpen || freezeTime > 0 || restTime > 0;
    }

    // =========================================================================
    // Start-up hooks
    // =========================================================================

    protected void initResources() {
    }

    protected void onLoad() {
    }

    protected void onStart() {
    }

    protected void onSplashEnd() {
    }

    protected void resetMenu() {
    }

    /** Reads the saved game, and sets setting 8 to whether there is one. */
    protected void loadSavedGame() {
        int saved = 0;
        DataInputStream in = SettingsStore.openInput("game", 1);
        if (in != null) {
            try {
                stage = in.readInt();
                progress = in.readInt();
                for (int i = 0; i < stageProgress.length; i++) {
                    stageProgress[i] = in.readInt();
                }
                for (int i = 0; i < upgrades.length; i++) {
                    upgrades[i] = in.readInt();
                }
                saved = 1;
            } catch (IOException e) {
            }
        }
        SettingsStore.close();
        SettingsStore.setSetting(8, saved);
    }

    /** Writes the game, once one was played. */
    protected void saveState() {
        if (player != null) {
            DataOutputStream out = SettingsStore.openOutput("game", 1);
            try {
                out.writeInt(stage);
                out.writeInt(progress);
                for (int i = 0; i < stageProgress.length; i++) {
                    out.writeInt(stageProgress[i]);
                }
                for (int i = 0; i < upgrades.length; i++) {
                    out.writeInt(upgrades[i]);
                }
            } catch (IOException e) {
            }
            SettingsStore.close();
            SettingsStore.setSetting(8, 1);
        }
    }

    protected void releaseResources() {
        for (int i = 0; i < unitCount; i++) {
            units[i].releaseResources();
        }
        for (int i = 0; i < propCount; i++) {
            props[i].releaseResources();
        }
        if (player != null) {
            player.releaseResources();
        }
        ResourceLoader.clearImageCache();
    }

    /** Plays the title music when sound is on. */
    protected void startGame() {
        soundOn = SettingsStore.getSetting(9) == 0;
        musicPlayer.setEnabled(soundOn);
        musicPlayer.play(0, -1);
    }

    protected void prepareMenu() {
        splashTime = 0;
    }

    protected void onSequenceStart() {
        splashTime = 0;
    }

    protected boolean updateSplash(int frameDelta, int timeout) {
        splashTime += frameDelta;
        return splashTime < timeout;
    }

    /** The splash: image 6 on white. */
    protected void paintSplash(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.drawImage(ResourceLoader.getImage(6, false), screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
    }

    /** A key skips the splash. */
    public void onSplashKeyPressed(int keyCode, int gameAction) {
        waitTicks = 39;
    }

    /** Keeps the title up until a key came. */
    protected boolean updateTitle(int frameDelta, int totalTime) {
        return !titleKey;
    }

    /** The title: image 1 and "press any key". */
    protected void paintTitle(Graphics g) {
        paintOverlay(g);
        g.setColor(0xFFFFFF);
        g.drawString(ResourceLoader.getString(STR_PRESS_KEY), screenWidth / 2, screenHeight - 60, Graphics.HCENTER | Graphics.TOP);
    }

    /** The menu background. */
    protected void paintOverlay(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.drawImage(ResourceLoader.getImage(1, false), 0, 0, Graphics.LEFT | Graphics.TOP);
    }

    /** Keeps the music in line with setting 9 while the menu runs. */
    protected void updateFrame(int frameDelta, int totalTime) {
        boolean on = SettingsStore.getSetting(9) == 0;
        if (on != soundOn) {
            soundOn = on;
            musicPlayer.setEnabled(on);
            musicPlayer.play(0, -1);
        }
    }

    /** Starts play on a new game (mode 2) or the saved one (mode 3). */
    protected void onMenuPass() {
        int mode = SettingsStore.getMode();
        if (mode == 2 || mode == 3) {
            if (mode == 2) {
                progress = 0;
                stageProgress = new int[2];
                upgrades = new int[6];
                stage = 0;
            } else {
                loadSavedGame();
            }
            SettingsStore.setMode(1);
            Renderer.reset();
            loadStage(stage);
            show();
        }
    }

    // =========================================================================
    // Stages
    // =========================================================================

    /**
     * Loads stage {@code s} from the resource {@code "s" + s}.
     *
     * <p>Layout (bytes unless said): gameMode, final flag, upgradeIndex,
     * music track; map width, height, then width * height tile ids; player
     * start tile x, y; unit count, then per unit typeId, groupId, lineId
     * (string id of its line), tile x, y and the 16 values of
     * {@link Unit#configure} as shorts; prop count, then per prop typeId,
     * tile x, y, data length and its propData; zone count, then per zone 6
     * bytes (tile x, y, kind, string id, unused, required progress) and its
     * flag; item count, then 10 bytes per item (active, tile x, y, w, h, item
     * id, from, to progress, mission flag, stage-local flag); exit count, then
     * 6 bytes per exit (tile x, y, string id, target stage, kind, required
     * progress).</p>
     */
    private void loadStage(int s) {
        stage = s;
        int track = -1;
        ShotPool.clearFrom(0);
        try {
            DataInputStream in = ResourceLoader.openStream("s" + s);
            gameMode = in.readByte();
            finalMission = in.readByte() == 1;
            upgradeIndex = in.readByte();
            track = in.readByte();
            mapWidth = in.readByte();
            mapHeight = in.readByte();
            mapTiles = new byte[mapWidth * mapHeight];
            in.readFully(mapTiles);

            player = new Unit(0, 0, ResourceLoader.getImage(4, false));
            player.setTilePos(in.readByte() * tileSize + 8, in.readByte() * tileSize + 8);
            player.health = 100;
            player.maxHealth = 100;
            player.damage = 10;
            player.targetId = -1;
            player.zoneIndex = -1;
            zone = -1;

            units = new Unit[in.readByte()];
            unitCount = 0;
            while (unitCount < units.length) {
                int typeId = in.readByte();
                int groupId = in.readByte();
                int lineId = in.readByte();
                int tileX = in.readByte();
                int tileY = in.readByte();
                Unit u = new Unit(1, typeId, ResourceLoader.getImage(Unit.typeImages[Unit.typeToIndex[typeId]], false));
                units[unitCount++] = u;
                u.configure(in.readShort(), in.readShort(), in.readShort(), in.readShort(),
                        in.readShort(), in.readShort(), in.readShort(), in.readShort(),
                        in.readShort(), in.readShort(), in.readShort(), in.readShort(),
                        in.readShort(), in.readShort(), in.readShort(), in.readShort());
                u.placeAt(groupId, lineId, tileX, tileY);
            }
            enemies = units;
            enemyCount = gameMode == 1 ? unitCount : 0;
            enemiesAlive = unitCount;

            propCount = in.readByte();
            props = new Unit[propCount];
            propData = new byte[propCount][];
            for (int i = 0; i < propCount; i++) {
                int typeId = in.readByte();
                int index = Unit.typeToIndex[typeId >= 11 ? typeId + 5 : typeId];
                props[i] = new Unit(2, typeId, ResourceLoader.getImage(Unit.typeImages[index], false));
                props[i].setTilePos(in.readByte() * tileSize + 8, in.readByte() * tileSize + 8);
                propData[i] = new byte[in.readByte()];
                in.readFully(propData[i]);
            }

            zoneCount = in.readByte();
            zoneData = new byte[zoneCount * 6];
            for (int i = 0; i < zoneCount; i++) {
                in.readFully(zoneData, i * 6, 6);
                zoneFlags[stage * 6 + i] = in.readByte();
            }
            itemData = new byte[in.readByte() * 10];
            in.readFully(itemData);
            exitCount = in.readByte();
            exitData = new byte[exitCount * 6];
            in.readFully(exitData);
            in.close();
        } catch (IOException e) {
            System.out.println("stage " + s + ": " + e);
        }
        playerShot = ShotPool.spawn(2);
        ShotPool.spawn(2);
        musicPlayer.play(track, -1);
    }

    /** Opens the message panel with string {@code id}. */
    private static void showText(int id) {
        Renderer.showPageAt(8, 180, 224, 116, 1, 0, -1);
        Renderer.setText(ResourceLoader.getString(id));
    }

    /** The unit the player has locked on, or null. */
    private static Unit target() {
        for (int i = 0; i < unitCount; i++) {
            if (units[i].groupId == player.targetId) {
                return units[i];
            }
        }
        return null;
    }

    // =========================================================================
    // CanvasHandler of mode 1
    // =========================================================================

    public void tick() {
    }

    /** Sets the game's soft keys and reopens a message panel left open. */
    public void show() {
        resetTimer();
        lastTotal = 0;
        menuCommand = new Command(ResourceLoader.getString(STR_MENU), Command.OK, 1);
        quitCommand = new Command(ResourceLoader.getString(STR_QUIT), Command.BACK, 1);
        canvas.setCommand(menuCommand, null);
        canvas.setCommand(quitCommand, null);
        if (Renderer.panelOpen) {
            Renderer.showPageAt(Renderer.lastX, Renderer.lastY, Renderer.lastWidth, Renderer.lastHeight,
                    Renderer.lastVariant, Renderer.lastAlignMode, Renderer.lastTextColor);
            Renderer.setText(Renderer.text);
        }
    }

    /** Left soft key: the in-game menu; right: the main menu. */
    public void handleCommand(Command c) {
        canvas.removeCommand(menuCommand);
        canvas.removeCommand(quitCommand);
        menu.onSoftKey(c == menuCommand ? 1 : 2);
    }

    /** Key down: moves the player, turns or closes a message, or fires. */
    public void onKeyPressed(int keyCode, int gameAction) {
        if (menuStep == 3) {
            titleKey = true;
            return;
        }
        int dir = -1;
        if (keyCode == '2' || gameAction == Canvas.UP) {
            dir = 0;
        } else if (keyCode == '6' || gameAction == Canvas.RIGHT) {
            dir = 1;
        } else if (keyCode == '8' || gameAction == Canvas.DOWN) {
            dir = 2;
        } else if (keyCode == '4' || gameAction == Canvas.LEFT) {
            dir = 3;
        }
        if (dir != -1) {
            keyDown = true;
            keyState = dir;
            player.pressKey(dir);
        } else if (keyCode == '5' || gameAction == Canvas.FIRE) {
            if (Renderer.panelOpen) {
                if (Renderer.isLastPage()) {
                    if (gameMode == 0 && player.targetId != -1) {
                        player.clearTarget();
                    }
                    Renderer.reset();
                } else {
                    Renderer.scroll(1);
                }
            } else {
                fire();
            }
        }
    }

    /** Starts a free player shot in the facing direction. */
    private void fire() {
        for (int i = playerShot; i < playerShot + 2; i++) {
            if (ShotPool.state[i] != 1) {
                int y = Unit.getAttackY();
                int[] dx = {-1, 0, 0, 1};
                int[] dy = {0, -1, 1, 0};
                ShotPool.damage[i] = (byte) player.damage;
                ShotPool.setPosition(player.worldX, y, i);
                ShotPool.aim(player.x + dx[player.facing] * 100, (y >> 16) + dy[player.facing] * 100, 100, i);
                return;
            }
        }
    }

    /** Key repeat: as a press. */
    public void onKeyRepeated(int keyCode, int gameAction) {
        onKeyPressed(keyCode, gameAction);
    }

    /** Key up: the player stops. */
    public void onKeyReleased(int keyCode, int gameAction) {
        keyDown = false;
        keyState = 0;
        player.clearKeys();
    }

    /**
     * Advances play and acts on what the units report. Play advances by the change in
     * {@code totalTime}: the smoothed {@code frameDelta} is an integer average that rounds
     * passes shorter than a millisecond, as in a desktop host, down to 0.
     */
    public void update(int frameDelta, int totalTime) {
        frameDelta = Math.min(500, Math.max(0, totalTime - lastTotal));
        lastTotal = totalTime;
        if (suspended) {
            return;
        }
        if (!active) {
            active = true;
            if (resetPending) {
                resetPending = false;
                resetTimer();
                player.clearKeys();
            }
        }
        clock += frameDelta;
        if (freezeTime > 0) {
            freezeTime -= frameDelta;
        }
        if (restTime > 0) {
            restTime -= frameDelta;
            if (restTime <= 0) {
                player.health = player.maxHealth;
            }
        }
        if (healFlash > 0) {
            healFlash -= frameDelta;
        }
        if (keyDown) {
            player.pressKey(keyState);
        }
        player.tick(frameDelta, mapTiles);
        // alreadyHit keeps one update from handling a unit twice; the next update starts clear.
        for (int i = 0; i < unitCount; i++) {
            units[i].tick(frameDelta, mapTiles);
            units[i].alreadyHit = false;
        }
        for (int i = 0; i < propCount; i++) {
            props[i].tick(frameDelta, mapTiles);
            props[i].alreadyHit = false;
        }
        ShotPool.updateAll(frameDelta);

        switch (player.itemId) {
            case 0:
                player.gainHealth(Math.min(25, player.maxHealth - player.health));
                break;
            case 1:
                shieldActive = 1;
                shieldHits = 3;
                break;
            case 2:
                reflectShield = 1;
                reflectCharges = 3;
                break;
            case 3:
                showText(STR_RELIC);
                freezeTime = 1500;
                break;
        }
        player.itemId = -1;

        if (player.zoneIndex != zone) {
            zone = player.zoneIndex;
            int kind = zoneData[zone * 6 + 2];
            showText(zoneData[zone * 6 + 3]);
            if (kind == 1) {
                restTime = 3000;
            } else if (kind == 2) {
                saveState();
            } else if (kind == 3) {
                upgrades[upgradeIndex]++;
            }
        }

        Unit t = target();
        if (player.targetId != -1) {
            if (gameMode == 0) {
                if (!Renderer.panelOpen) {
                    showText(player.lineId);
                }
            } else if (t == null || !t.isAlive()) {
                player.clearTarget();
            }
        }

        if (player.blocked) {
            player.blocked = false;
            showText(player.exitIndex);
        }
        if (player.finished) {
            int best = 0;
            int bestDistance = Integer.MAX_VALUE;
            for (int k = 0; k < exitCount * 6; k += 6) {
                int d = approxDistance(exitData[k] * tileSize + 8 - player.x, exitData[k + 1] * tileSize + 8 - player.y);
                if (d < bestDistance) {
                    bestDistance = d;
                    best = k;
                }
            }
            loadStage(exitData[best + 3]);
        }

        if (!player.isAlive() && player.stunTime <= 0) {
            canvas.removeCommand(menuCommand);
            canvas.removeCommand(quitCommand);
            SettingsStore.setMode(0);
            menu.loadScreen(12);
        }
    }

    /** Draws the map, props, units, shots, the HUD and the message panel. */
    public void paint(Graphics g, boolean fullRepaint) {
        g.setClip(0, 0, screenWidth, screenHeight);
        int camX = Math.max(0, Math.min(player.x - screenWidth / 2, mapWidth * tileSize - screenWidth));
        int camY = Math.max(0, Math.min(player.y - screenHeight / 2, mapHeight * tileSize - screenHeight));
        Image tiles = ResourceLoader.getImage(2, false);
        for (int ty = camY / tileSize; ty < mapHeight && ty * tileSize < camY + screenHeight; ty++) {
            for (int tx = camX / tileSize; tx < mapWidth && tx * tileSize < camX + screenWidth; tx++) {
                g.drawRegion(tiles, (mapTiles[ty * mapWidth + tx] & 0xFF) * tileSize, 0, tileSize, tileSize,
                        Sprite.TRANS_NONE, tx * tileSize - camX, ty * tileSize - camY, Graphics.LEFT | Graphics.TOP);
            }
        }
        for (int i = 0; i < propCount; i++) {
            drawUnit(g, props[i], camX, camY);
        }
        for (int i = 0; i < unitCount; i++) {
            if (units[i].state != 4) {
                drawUnit(g, units[i], camX, camY);
            }
        }
        drawUnit(g, player, camX, camY);
        Image shot = ResourceLoader.getImage(5, false);
        for (int i = 0; i < ShotPool.count; i++) {
            if (ShotPool.state[i] == 1) {
                g.drawImage(shot, ShotPool.posXHi[i] - camX, ShotPool.posYHi[i] - camY, Graphics.HCENTER | Graphics.VCENTER);
            }
        }

        g.setColor(healFlash > 0 ? 0x00FF00 : 0xFFFFFF);
        g.drawString(ResourceLoader.getFormattedString(STR_HP, new String[]{"" + player.health, "" + player.maxHealth}),
                2, 2, Graphics.LEFT | Graphics.TOP);
        g.setColor(0xFFFFFF);
        Unit t = target();
        if (gameMode == 1 && player.targetId != -1 && t != null) {
            g.drawString(ResourceLoader.getFormattedString(STR_FOE, new String[]{"" + t.health}),
                    screenWidth - 2, 2, Graphics.RIGHT | Graphics.TOP);
        }
        if (shieldActive > 0) {
            g.drawString(ResourceLoader.getFormattedString(STR_SHIELD, new String[]{"" + shieldHits}), 2, 18, Graphics.LEFT | Graphics.TOP);
        }
        if (reflectShield > 0) {
            g.drawString(ResourceLoader.getFormattedString(STR_REFLECT, new String[]{"" + reflectCharges}), 2, 34, Graphics.LEFT | Graphics.TOP);
        }

        SettingsStore.dirty = true;
        Renderer.paint(g);
        redrawScene = false;
        redrawHud = false;
    }

    /** Draws one frame of a unit's sheet; bit 256 of the frame mirrors it. */
    private static void drawUnit(Graphics g, Unit u, int camX, int camY) {
        int frame = u.getFrameIndex();
        int x = u.getScreenX() - camX;
        int y = u.getScreenY() - camY;
        g.drawRegion(u.image, (frame & 255) * u.frameWidth, 0, u.frameWidth, u.frameHeight,
                (frame & 256) != 0 ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE, x, y, Graphics.LEFT | Graphics.TOP);
        if (u.flashTime > 0) {
            g.setColor(u.lastDelta < 0 ? 0xFF0000 : 0x00FF00);
            g.drawString("" + u.lastDelta, x + u.frameWidth / 2, y, Graphics.HCENTER | Graphics.BOTTOM);
        }
    }
}
