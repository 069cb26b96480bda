/*
 * Drives the hosted MIDlet to turn sound off, exits with the right soft key, then restarts it and
 * checks that the stored sound setting survives and start-up goes straight to the sound prompt.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** Exit ends the MIDlet; the next start keeps the settings and skips the language list. */
public class RestartTest {
    @Test
    public void exitThenTheNextStartKeepsSoundAndLanguage() {
        Host.start();
        Host.toMainMenu();
        Host.pick(2);
        Host.waitFor("sound off", () -> SettingsStore.getSetting(9) == 1);
        Host.pick(3);
        Host.waitPage(7);
        Host.pick(1);
        Host.waitPage(1);
        Host.exitBy(Host.RIGHT_SOFT);
        assertEquals(4, SettingsStore.getMode());

        Maya game = Host.restart();
        Host.pressUntil(Host.FIRE, "sound prompt", () -> game.menuStep == 2);
        // A null item list shows that the second start skipped the language list.
        assertNull(game.itemNames);
        assertEquals(1, SettingsStore.getSetting(9));
        assertEquals("\u6253\u5f00\u58f0\u97f3\uff1f", ResourceLoader.getString(19));
        // Leaving the sound prompt with the right soft key must keep the stored value at 1 and
        // start no music.
        Host.pressUntil(Host.RIGHT_SOFT, "title", () -> game.menuStep == 3);
        assertEquals(1, SettingsStore.getSetting(9));
        assertFalse(Host.musicPlaying());
    }
}
