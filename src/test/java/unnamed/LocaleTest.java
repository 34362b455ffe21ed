/*
 * Starts with the unknown locale xx and checks that the language list comes first. After German is
 * picked, the sound question is asked in German, and answering no turns sound off. It saves sound
 * off and language 4 before the splash screens begin.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.DataInputStream;

import org.junit.Test;

public class LocaleTest {
    @Test
    public void unknownLocaleAsksTheLanguageFirstAndNoTurnsSoundOff() throws Exception {
        Game.start("test", "xx");
        Game.waitUntil("the language list", () -> Game.showing(33));
        Game.open(8);
        Game.waitUntil("the sound question", () -> Game.showing(3));
        assertEquals("asked in German", "Ton einschalten?", QuestCanvas.textBuffer.toString());
        Game.open(19);
        assertFalse(QuestCanvas.soundPlayer.enabled);
        // The save begins with the sound setting, then the language, each as an int.
        DataInputStream saved = Game.saved();
        assertEquals("sound off saved", 0, saved.readInt());
        assertEquals("German saved", 4, saved.readInt());
        Game.waitUntil("the splash screens", () -> SequenceScreen.mode == 1);
    }
}
