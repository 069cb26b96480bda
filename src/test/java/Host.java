import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.Assert;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/** Test helper: starts the real MIDlet in MicroEmulator's headless host and presses its keys. */
final class Host {
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;
    static final int UP = '2';
    static final int RIGHT = '6';
    static final int DOWN = '8';
    static final int LEFT = '4';
    static final int FIRE = '5';

    static Maya game;

    /** Starts the MIDlet as the README's headless command does (memory record store). */
    static Maya start() {
        Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system",
                "--device", "org/microemu/device/large/device.xml", "Maya"});
        game = (Maya) GameMidlet.getInstance();
        return game;
    }

    /**
     * Starts the MIDlet again in the same host and record store, as the host's launcher does.
     * The statics that a new process would not have (settings, saved game) are cleared first.
     */
    static Maya restart() {
        java.util.Arrays.fill(((byte[][]) field(SettingsStore.class, null, "settingTable"))[1], (byte) 0);
        Maya.stage = 0;
        Maya.progress = 0;
        Maya.player = null;
        Maya old = game;
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        waitFor("a new MIDlet", () -> GameMidlet.getInstance() != old);
        game = (Maya) GameMidlet.getInstance();
        return game;
    }

    /** Presses the key that leads to Exit and waits until the host has destroyed the MIDlet. */
    static void exitBy(int key) {
        Maya old = game;
        press(key);
        waitFor("MIDlet destroyed", () -> MIDletBridge.getCurrentMIDlet() != old);
    }

    /** Starts the MIDlet and ends its loop at once: the host stays up for tests of the parts alone. */
    static Maya startStopped() {
        start().destroyApp(true);
        return game;
    }

    private static Object field(Class<?> type, Object owner, String name) {
        try {
            Field f = type.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The soft keys' labels as the canvas draws them, "left/right" ("-" for none). */
    static String softKeys() {
        Command left = (Command) field(MainCanvas.class, game.canvas, "leftCommand");
        Command right = (Command) field(MainCanvas.class, game.canvas, "rightCommand");
        return (left == null ? "-" : left.getLabel()) + "/" + (right == null ? "-" : right.getLabel());
    }

    /** Whether music is playing. */
    static boolean musicPlaying() {
        Player player = (Player) field(MidiPlayer.class, game.musicPlayer, "player");
        return player != null && player.getState() == Player.STARTED;
    }

    /** Presses and releases a key, as the phone does. */
    static void press(int key) {
        game.canvas.keyPressed(key);
        game.canvas.keyReleased(key);
    }

    /** Whether any pixel of the image's top {@code rows} rows has the colour {@code rgb}. */
    static boolean shows(Image screen, int rows, int rgb) {
        int[] pixels = new int[screen.getWidth() * rows];
        screen.getRGB(pixels, 0, screen.getWidth(), 0, 0, screen.getWidth(), rows);
        for (int i = 0; i < pixels.length; i++) {
            if ((pixels[i] & 0xFFFFFF) == rgb) {
                return true;
            }
        }
        return false;
    }

    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                Assert.fail("timed out waiting for " + what + "; " + state());
            }
            sleep(20);
        }
    }

    /** What a failed wait saw. */
    static String state() {
        String s = "mode " + SettingsStore.getMode() + ", page " + SettingsStore.page + ", step " + game.menuStep
                + ", suspended " + game.suspended + ", clock " + Maya.clock + ", stage " + Maya.stage;
        Unit p = Maya.player;
        return p == null ? s : s + ", player at " + p.x + "," + p.y + " hp " + p.health + " stun " + p.stunTime
                + " keyDown " + Maya.keyDown + " locked " + Maya.isInputLocked() + " message " + Renderer.panelOpen;
    }

    /** Presses a key again every half second until the condition holds. */
    static void pressUntil(int key, String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                Assert.fail("timed out waiting for " + what);
            }
            press(key);
            long next = System.currentTimeMillis() + 500;
            while (!condition.getAsBoolean() && System.currentTimeMillis() < next) {
                sleep(20);
            }
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Waits until menu page {@code page} is loaded and built, and a moment more: ScriptRunner clears
     * the keys that came during the build just after it marks the build done.
     */
    static void waitPage(int page) {
        waitFor("page " + page, () -> SettingsStore.page == page && SettingsStore.getMode() == 0
                && !(Boolean) field(ScriptRunner.class, null, "createMenu"));
        sleep(50);
    }

    /** Starts a new game from the main menu and waits for play. */
    static void newGame() {
        pick(0);
        waitPage(2);
        press(LEFT_SOFT);
        waitFor("play", () -> SettingsStore.getMode() == 1 && "Menu/Quit".equals(softKeys()));
        waitForPlay();
    }

    /** Waits until play itself has advanced: until then keys still go to the menu. */
    static void waitForPlay() {
        int clock = Maya.clock;
        waitFor("play running", () -> Maya.clock != clock);
    }

    /** Puts the player on a tile while play is paused, then resumes with '*'. */
    static void place(int tileX, int tileY) {
        game.canvas.hideNotify();
        Maya.player.setTilePos(tileX * Maya.tileSize + 8, tileY * Maya.tileSize + 8);
        game.canvas.showNotify();
        press('*');
    }

    /** Holds a key until the condition holds, then lets it go. */
    static void hold(int key, String what, BooleanSupplier condition) {
        game.canvas.keyPressed(key);
        waitFor(what, condition);
        game.canvas.keyReleased(key);
    }

    /** On a menu page, moves the highlight to item {@code index} and picks it. */
    static void pick(int index) {
        while (SettingsStore.selectedItem != index) {
            int level = SettingsStore.selectedItem;
            pressUntil(level < index ? DOWN : UP, "highlight moved", () -> SettingsStore.selectedItem != level);
        }
        press(FIRE);
    }

    /** Runs the start-up sequence by keys (splash skipped, "Yes" to sound) into the main menu. */
    static void toMainMenu() {
        waitFor("splash", () -> game.menuStep == 4);
        pressUntil(FIRE, "splash skipped", () -> game.menuStep == 1 || game.menuStep == 2);
        if (game.menuStep == 1) {
            pressUntil(FIRE, "language picked", () -> game.menuStep == 2);
        }
        pressUntil(LEFT_SOFT, "sound answered", () -> game.menuStep == 3);
        pressUntil(FIRE, "title left", () -> game.menuStep == -1);
        waitPage(1);
    }
}
