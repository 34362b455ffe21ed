/*
 * Goes through the Options rows in one pass: the sound toggle and its label, the volume floor and
 * its link to sound, each language with its saved id, and screen rotation. It also forces a failed
 * save and checks the warning on the turned screen. Game.saved reads the save back as a stream, so
 * fields are reached by reading past the ones before them.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class OptionsTest {
    @Test
    public void soundVolumeLanguageAndOrientation() throws Exception {
        Game.startToMenu();
        Game.open(12);
        Game.press(Game.FIRE);
        assertFalse("the toggle turns sound off", QuestCanvas.soundPlayer.enabled);
        // Entry 0 is the toggle's label text id, 1 while sound is off and 2 while on.
        assertEquals("and its label says so", Integer.valueOf(1), Game.entries().get(0));
        Game.press(Game.FIRE);
        assertTrue(QuestCanvas.soundPlayer.enabled);
        assertEquals(Integer.valueOf(2), Game.entries().get(0));

        Game.press(Game.DOWN);
        // Row 1 is a label, so down from row 0 lands on row 2.
        assertEquals("down skips the label row to the volume", 2, SequenceScreen.stepIndex);
        // More lefts than needed show the volume holds at 0 instead of going below.
        Game.press(Game.LEFT, Game.LEFT, Game.LEFT, Game.LEFT, Game.LEFT);
        assertEquals("volume stops at 0", 0, SequenceScreen.counters[6]);
        assertFalse("volume 0 is sound off", QuestCanvas.soundPlayer.enabled);
        Game.press(Game.RIGHT);
        assertEquals(1, QuestCanvas.volume);
        assertTrue(QuestCanvas.soundPlayer.enabled);

        // Each row holds the entry to open, string 12 in that language and the language id saved;
        // English comes last, leaving the game in English with id 1.
        String[][] languages = {{"6", "Options", "2"}, {"7", "Opzioni", "3"}, {"8", "Optionen", "4"}, {"9", "Opciones", "5"}, {"5", "Options", "1"}};
        for (String[] language : languages) {
            Game.select(30);
            Game.press(Game.FIRE);
            Game.open(Integer.parseInt(language[0]));
            assertEquals("back in the options", 2, SequenceScreen.sequence[0]);
            assertEquals(language[1], QuestCanvas.mainFont.getString(12));
            DataInputStream saved = Game.saved();
            // Skips the sound int to reach the language, the second field.
            saved.readInt();
            assertEquals("language saved", Integer.parseInt(language[2]), saved.readInt());
        }

        Game.select(31);
        Game.press(Game.FIRE);
        Game.open(228);
        assertTrue(QuestCanvas.rotated);
        // Turned, the width becomes 220, the height of the upright 176 × 220 screen.
        assertEquals("the screen turns", 220, QuestCanvas.screenWidth);
        DataInputStream saved = Game.saved();
        // Five ints, a boolean and seven more ints come before the rotation, the fourteenth field.
        for (int i = 0; i < 5; i++) {
            saved.readInt();
        }
        saved.readBoolean();
        for (int i = 0; i < 7; i++) {
            saved.readInt();
        }
        assertEquals("rotation saved", 1, saved.readInt());
        assertEquals(0, SequenceScreen.stepIndex);
        Game.press(Game.LEFT);
        // On the turned screen, left moves up, so from row 0 it wraps to the last row, 4.
        assertEquals("left on the turned screen is up in the menu", 4, SequenceScreen.stepIndex);

        // With record 1 deleted, the next save lands at id 2, which counts as a failed save.
        RecordStore store = RecordStore.openRecordStore("save.dat", false);
        store.deleteRecord(1);
        store.closeRecordStore();
        Game.select(31);
        Game.press(Game.FIRE);
        // Picking in the orientation list saves again, and that save now fails.
        Game.press(Game.RIGHT, Game.FIRE);
        assertTrue("a save that fails raises the warning", QuestCanvas.saveFailed);
        int[] warning = Game.screen();
        // RotatedTest.at reads the same 176-wide image; the warning is black at (88, 100), and
        // some non-black pixel in the band near the top left shows its lines reach the side.
        assertEquals("the turned screen shows it", 0, RotatedTest.at(warning, 88, 100));
        int drawn = 0;
        for (int y = 30; y < 44; y++) {
            for (int x = 15; x < 40; x++) {
                drawn |= RotatedTest.at(warning, x, y);
            }
        }
        assertNotEquals("to the ends of its lines", 0, drawn);
        // Fire dismisses the warning, which clears saveFailed.
        Game.press(Game.FIRE, Game.LEFT);
        assertFalse(QuestCanvas.saveFailed);
        Game.select(31);
        Game.press(Game.FIRE);
        // Turning back upright returns the width to 176 for whatever runs next.
        Game.open(227);
        assertFalse(QuestCanvas.rotated);
        assertEquals(176, QuestCanvas.screenWidth);
    }
}
