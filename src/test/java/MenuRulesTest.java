/*
 * Checks the helpers the menu rests on while the host is up but the MIDlet's loop is ended, so
 * only the test calls into them. wrapLines splits text into pages of lines, and paint draws a
 * built page. ResourceLoader serves strings per language, and SettingsStore keeps four settings in
 * record 1 of the "settings" store. The tests share these classes' statics, so the language test
 * loads language 0 again at its end.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the menu rests on: text wrapping, the string table, the settings record. */
public class MenuRulesTest {
    @BeforeClass
    public static void start() {
        Host.startStopped();
    }

    @Test(timeout = 10000)
    public void wrapLinesBreaksAtMarkersSpacesAndInsideTooWideWords() {
        Font font = Font.getDefaultFont();
        // In Java source "\\n" is a backslash and an n, not a newline: that pair ends a line and
        // backslash-p ends a page, while -1 puts no cap on lines per page.
        assertArrayEquals(new String[][]{{"one two", "three"}, {"four"}},
                Renderer.wrapLines("one two\\nthree\\pfour", -1, 1000, font));
        assertArrayEquals(new String[][]{{"one two", "three"}},
                Renderer.wrapLines("one two three", -1, font.stringWidth("one two") + 1, font));
        // A cap of 2 lines per page pushes the third line onto a second page.
        assertArrayEquals(new String[][]{{"a", "b"}, {"c"}}, Renderer.wrapLines("a\\nb\\nc", 2, 1000, font));
        // With room for four m's plus one pixel, a word too wide is cut inside it: ten m's give 4,
        // 4 and 2.
        assertArrayEquals(new String[][]{{"mmmm", "mmmm", "mm"}},
                Renderer.wrapLines("mmmmmmmmmm", -1, font.stringWidth("mmmm") + 1, font));
        assertArrayEquals("a character wider than the line", new String[][]{{"m", "m"}},
                Renderer.wrapLines("mm", -1, 1, font));
    }

    @Test
    public void aMessagePageKeepsItsTitle() {
        Maya game = Host.game;
        game.menuStep = -1;
        game.menu.loadScreen(6);
        // update builds screen 6 before paint draws it, and the check looks for black in the top
        // 30 rows.
        game.menu.update(0, 0);
        Image screen = Image.createImage(GameMidlet.screenWidth, GameMidlet.screenHeight);
        SettingsStore.dirty = true;
        Renderer.paint(screen.getGraphics());
        assertTrue("the title \"About\" is drawn in black", Host.shows(screen, 30, 0));
    }

    @Test
    public void stringsInBothLanguagesInAnyOrder() {
        ResourceLoader.loadLanguage(0);
        assertEquals("Yes", ResourceLoader.getString(15));
        assertEquals("No", ResourceLoader.getString(5));
        assertEquals("Continue", ResourceLoader.getString(3));
        assertEquals("HP 7/100", ResourceLoader.getFormattedString(26, new String[]{"7", "100"}));
        assertEquals("Foe 9", ResourceLoader.getFormattedString(36, new String[]{"9"}));
        assertEquals(8, ResourceLoader.getStringLength(2, null));
        ResourceLoader.loadLanguage(1);
        assertEquals("\u662f", ResourceLoader.getString(15));
        assertEquals(3, ResourceLoader.getStringLength(15, null));
        assertEquals("\u751f\u547d 7/100", ResourceLoader.getFormattedString(26, new String[]{"7", "100"}));
        assertArrayEquals(new String[]{"English", "\u4e2d\u6587"}, ResourceLoader.loadLabels());
        ResourceLoader.loadLanguage(0);
    }

    @Test
    public void settingsRecordKeepsTheFirstFourAndIsReadBack() throws Exception {
        SettingsStore.setSetting(9, 1);
        SettingsStore.setSetting(8, 1);
        // The record is four big-endian ints for keys 11, 10, 9 and 12; key 9 is the third, so its
        // low byte sits at 2 * 4 + 3.
        RecordStore store = RecordStore.openRecordStore("settings", false);
        byte[] data = store.getRecord(1);
        store.closeRecordStore();
        assertEquals(16, data.length);
        assertEquals(1, data[2 * 4 + 3]);

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(0);
        out.writeInt(1);
        out.writeInt(0);
        out.writeInt(1);
        store = RecordStore.openRecordStore("settings", false);
        store.setRecord(1, bytes.toByteArray(), 0, 16);
        store.closeRecordStore();
        // The ints 0, 1, 0, 1 load as key 9 = 0 and key 12 = 1. Key 8, outside the record, keeps
        // its 1, and with a record present firstRun stays false.
        SettingsStore.firstRun = false;
        SettingsStore.loadSettings();
        assertEquals(0, SettingsStore.getSetting(9));
        assertEquals(1, SettingsStore.getSetting(12));
        assertEquals(1, SettingsStore.getSetting(8));
        assertEquals(false, SettingsStore.firstRun);

        RecordStore.deleteRecordStore("settings");
        SettingsStore.loadSettings();
        assertTrue(SettingsStore.firstRun);
    }
}
