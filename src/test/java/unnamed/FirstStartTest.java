/*
 * Follows a first start in English. A Yes to the sound question is saved as the record's first
 * int, and the language as its second. The splash screens then lead to the main menu.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import org.junit.Test;

public class FirstStartTest {
    @Test
    public void soundQuestionThenSplashesThenMainMenu() throws Exception {
        Game.start("test", "en");
        Game.waitUntil("the sound question", () -> Game.showing(3));
        assertEquals("Do you want sound?", QuestCanvas.textBuffer.toString());
        Game.press(Game.FIRE); // Yes
        assertTrue(QuestCanvas.soundPlayer.enabled);
        DataInputStream saved = Game.saved();
        assertEquals("sound saved on", 1, saved.readInt());
        assertEquals("language saved", 1, saved.readInt());
        Game.waitUntil("the first splash", () -> SequenceScreen.mode == 1 && !SequenceScreen.loading);
        // Fire moves on to the second splash, which then reaches the main menu without a key.
        Game.press(Game.FIRE);
        assertEquals(1, SequenceScreen.instance.splashIndex);
        Game.waitUntil("the main menu after two seconds", () -> SequenceScreen.mode == 4 && SequenceScreen.sequence[0] == 0);
    }
}
