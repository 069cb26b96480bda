/*
 * Plays a new game into the battle stage until the relic sets progress to 1, leaves through the
 * main menu, then restarts the host and picks continue. Stage and progress must come back from the
 * stored game, while gameMode comes from stage 1's data being loaded again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Exit after play saves the game; the next start continues it. */
public class ContinueTest {
    @Test
    public void exitAfterPlaySavesAndContinueResumesTheSavedStage() {
        Host.start();
        Host.toMainMenu();
        Host.newGame();
        Host.place(10, 2);
        Host.hold(Host.UP, "the battlefield", () -> Maya.stage == 1 && Maya.gameMode == 1);
        Host.waitForPlay();
        Host.place(10, 4);
        Host.hold(Host.UP, "the relic", () -> Maya.progress == 1);
        Host.press(Host.RIGHT_SOFT);
        Host.waitPage(1);
        Host.pick(6);
        Host.waitFor("exit", () -> SettingsStore.getMode() == 4);
        Host.exitBy(Host.FIRE);

        Maya game = Host.restart();
        Host.toMainMenu();
        // loadSavedGame sets setting 8 to 1 only when the stored game could be read.
        assertEquals(1, SettingsStore.getSetting(8));
        Host.pick(1);
        Host.waitFor("play", () -> SettingsStore.getMode() == 1 && Maya.player != null);
        Host.waitForPlay();
        assertEquals(1, Maya.stage);
        assertEquals(1, Maya.progress);
        assertEquals(1, Maya.gameMode);
        assertTrue(Host.musicPlaying());
    }
}
