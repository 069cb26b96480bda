import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The MIDlet starts in the host and its start-up sequence leads into the main menu. */
public class StartTest {
    @Test
    public void startUpSequenceReachesTheMainMenu() {
        Maya game = Host.start();
        Host.waitFor("splash", () -> game.menuStep == 4);
        // The splash ends by itself; a first run then asks for the language.
        Host.waitFor("language list", () -> game.menuStep == 1 && game.itemNames != null);
        assertEquals("English", game.itemNames[0]);
        Host.pressUntil(Host.FIRE, "sound prompt", () -> game.menuStep == 2);
        Host.pressUntil(Host.LEFT_SOFT, "title", () -> game.menuStep == 3);
        assertEquals(0, SettingsStore.getSetting(9));
        Host.pressUntil(Host.DOWN, "main menu", () -> game.menuStep == -1);
        Host.waitFor("main menu page", () -> SettingsStore.getMode() == 0 && SettingsStore.page == 1);
    }
}
