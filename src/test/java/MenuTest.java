/*
 * Drives the running MIDlet's menu by key presses through Host, from one start that walks the
 * splash, language, sound and title steps into main menu page 1. Every test shares that MIDlet and
 * its record store, so each must end back on page 1, which backToMainMenu waits for. The pages
 * reached are 1 main, 2 the new-game question, 5 help, 6 about, 7 language and 9 the no-saved-game
 * message.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** The menu pages of the script, driven by keys in the running MIDlet; each test starts and ends on the main menu. */
public class MenuTest {
    static Maya game;

    @BeforeClass
    public static void start() {
        game = Host.start();
        Host.toMainMenu();
    }

    @After
    public void backToMainMenu() {
        // waitPage also waits for the page build and 50 ms more, so the next test's first key is
        // not cleared along with the build's keys.
        Host.waitPage(1);
    }

    /** The {@code index}th value of the "settings" record (keys 11, 10, 9, 12). */
    static int stored(int index) throws Exception {
        RecordStore store = RecordStore.openRecordStore("settings", false);
        byte[] data = store.getRecord(1);
        store.closeRecordStore();
        // Rebuilds the int high byte first, as DataOutputStream writes it; the lower three bytes
        // are masked with 255 so their sign bits don't spread, e.g. bytes 0, 0, 0, 1 give 1.
        return (data[index * 4] << 24) | (data[index * 4 + 1] & 255) << 16 | (data[index * 4 + 2] & 255) << 8 | (data[index * 4 + 3] & 255);
    }

    @Test
    public void mainMenuMovesAndHasItsSoftKeys() {
        assertEquals("Select/Exit", Host.softKeys());
        Host.pressUntil(Host.DOWN, "second item", () -> SettingsStore.selectedItem == 1);
        Host.pressUntil(Host.UP, "first item", () -> SettingsStore.selectedItem == 0);
        // UP on the first item does not wrap round; the 200 ms give the loop time to act on it.
        Host.press(Host.UP);
        Host.sleep(200);
        assertEquals(0, SettingsStore.selectedItem);
    }

    @Test
    public void soundItemTogglesTheSettingTheMusicAndTheRecord() throws Exception {
        assertTrue(Host.musicPlaying());
        Host.pick(2);
        Host.waitFor("sound off", () -> SettingsStore.getSetting(9) == 1);
        Host.waitFor("music stopped", () -> !Host.musicPlaying());
        // Index 2 of the record is key 9, the sound setting, which toMainMenu left on by answering
        // Yes.
        assertEquals(1, stored(2));
        Host.press(Host.FIRE);
        Host.waitFor("sound on", () -> SettingsStore.getSetting(9) == 0);
        Host.waitFor("music again", Host::musicPlaying);
        assertEquals(0, stored(2));
    }

    @Test
    public void languagePageReloadsEveryStringAndKeepsTheChoice() throws Exception {
        Host.pick(3);
        Host.waitPage(7);
        assertEquals("Select/Back", Host.softKeys());
        Host.pick(1);
        Host.waitPage(1);
        assertEquals("\u65b0\u6e38\u620f", ResourceLoader.getString(2));
        assertEquals("\u9009\u62e9/\u9000\u51fa", Host.softKeys());
        assertEquals(1, SettingsStore.getSetting(12));
        // Index 3 of the record is key 12, the language.
        assertEquals(1, stored(3));
        Host.pick(3);
        Host.waitPage(7);
        int highlighted = SettingsStore.selectedItem;
        Host.pick(0);
        Host.waitPage(1);
        assertEquals("New game", ResourceLoader.getString(2));
        assertEquals("the current language was highlighted", 1, highlighted);
    }

    @Test
    public void withOneLanguageTheLanguageItemIsHidden() {
        SettingsStore.setItemType(12, 1);
        try {
            // Page 1 was built before the change, so item 5 is still About; coming back from About
            // builds page 1 again without the language item.
            Host.pick(5);
            Host.waitPage(6);
            Host.press(Host.RIGHT_SOFT);
            Host.waitPage(1);
            // The hidden item's data is skipped: the fourth item is now Help.
            Host.pick(3);
            Host.waitPage(5);
            Host.press(Host.FIRE);
        } finally {
            SettingsStore.setItemType(12, 0);
        }
    }

    @Test
    public void helpTurnsItsPagesAndReturnsAtTheEnd() {
        Host.pick(4);
        Host.waitPage(5);
        assertFalse(Renderer.isLastPage());
        Host.pressUntil(Host.DOWN, "last help page", Renderer::isLastPage);
        // DOWN on the last help page leaves help for the main menu.
        Host.pressUntil(Host.DOWN, "main menu", () -> SettingsStore.page == 1);
    }

    @Test
    public void aboutGoesBackWithItsSoftKey() {
        Host.pick(5);
        Host.waitPage(6);
        assertEquals("-/Back", Host.softKeys());
        Host.press(Host.RIGHT_SOFT);
    }

    @Test
    public void continueWithoutASavedGameSaysSo() {
        // With the saved-game flag (key 8) at 0, Continue opens page 9 instead of play.
        SettingsStore.setSetting(8, 0);
        Host.pick(1);
        Host.waitPage(9);
        Host.press(Host.RIGHT_SOFT);
    }

    @Test
    public void newGameAsksFirstAndYesClearsTheSaveFlagAndStartsPlay() {
        Host.pick(0);
        Host.waitPage(2);
        assertEquals("Yes/No", Host.softKeys());
        // No goes back; then, with key 8 set, Yes must clear it before play starts.
        Host.press(Host.RIGHT_SOFT);
        Host.waitPage(1);
        SettingsStore.setSetting(8, 1);
        Host.pick(0);
        Host.waitPage(2);
        Host.press(Host.LEFT_SOFT);
        Host.waitFor("play", () -> SettingsStore.getMode() == 1 && Maya.player != null);
        assertEquals(0, SettingsStore.getSetting(8));
        Host.waitFor("game soft keys", () -> "Menu/Quit".equals(Host.softKeys()));
        // Quit is only pressed once the play clock has moved, since earlier keys still go to the
        // menu.
        Host.waitForPlay();
        Host.press(Host.RIGHT_SOFT);
    }

    @Test
    public void pauseShowsThePromptAndStarResumesWhereItWas() {
        Host.pick(4);
        Host.waitPage(5);
        Host.press(Host.FIRE);
        Host.waitPage(1);
        // hideNotify suspends the MIDlet: the DOWN press while suspended leaves the highlight on
        // item 4, and '*' resumes on the same page and item.
        game.canvas.hideNotify();
        assertTrue(game.suspended);
        Host.press(Host.DOWN);
        Host.sleep(200);
        assertTrue(game.suspended);
        assertEquals(4, SettingsStore.selectedItem);
        Host.press('*');
        assertFalse(game.suspended);
        assertEquals(1, SettingsStore.page);
        assertEquals(4, SettingsStore.selectedItem);

        // The host pauses the MIDlet (a call) and starts it again: the music goes on.
        game.pauseApp();
        assertFalse(Host.musicPlaying());
        game.startApp();
        Host.waitFor("music again", Host::musicPlaying);
        Host.press('*');
    }
}
