import java.util.function.BooleanSupplier;

import org.junit.Assert;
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

    /** Presses and releases a key, as the phone does. */
    static void press(int key) {
        game.canvas.keyPressed(key);
        game.canvas.keyReleased(key);
    }

    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                Assert.fail("timed out waiting for " + what);
            }
            sleep(20);
        }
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

    /** Runs the start-up sequence by keys (splash skipped, "Yes" to sound) into the main menu. */
    static void toMainMenu() {
        waitFor("splash", () -> game.menuStep == 4);
        pressUntil(FIRE, "splash skipped", () -> game.menuStep == 1 || game.menuStep == 2);
        if (game.menuStep == 1) {
            pressUntil(FIRE, "language picked", () -> game.menuStep == 2);
        }
        pressUntil(LEFT_SOFT, "sound answered", () -> game.menuStep == 3);
        pressUntil(FIRE, "title left", () -> game.menuStep == -1);
        waitFor("main menu", () -> SettingsStore.getMode() == 0 && SettingsStore.counter == 1);
    }
}
