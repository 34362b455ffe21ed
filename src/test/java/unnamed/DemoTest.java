/*
 * Starts from the demo JAD and plays its one level. It checks that the menu lacks entry 21, a new
 * game goes straight to the story with no name entry, and the level end shows text 217 and returns
 * to the menu at level index 0. It also checks that no record store was made.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class DemoTest {
    @Test
    public void demoStartsAtOnceSavesNothingAndEndsAfterTheFirstLevel() {
        Game.start("demo", "en");
        Game.waitUntil("the sound question", () -> Game.showing(3));
        // Three Fires answer the sound question and pass both splash screens, as startToMenu does.
        Game.press(Game.FIRE, Game.FIRE, Game.FIRE);
        Game.waitUntil("the main menu", () -> SequenceScreen.mode == 4 && SequenceScreen.sequence[0] == 0);
        assertFalse("no More games link in the demo", Game.entries().contains(21));
        Game.open(10);
        Game.waitUntil("the story at once, no name entry", () -> QuestCanvas.currentScene instanceof BoardScreen && BoardScreen.gameState == -1);
        Game.press(Game.SOFT_RIGHT);
        Game.waitUntil("the board", () -> BoardScreen.gameState == 0);
        Board.dismiss();
        // Code 2008 ends the level with the same counted bonus as in ContinueTest.
        Game.code(2008);
        Game.waitUntil("the counted bonus", () -> BoardScreen.gameState == -3 && Board.get("displayedScore").equals(10000));
        Game.press(Game.FIRE);
        assertEquals("the demo text", QuestCanvas.mainFont.getString(217), QuestCanvas.textBuffer.toString());
        Game.press(Game.FIRE);
        Game.waitUntil("the main menu", () -> QuestCanvas.currentScene instanceof SequenceScreen && SequenceScreen.sequence[0] == 0);
        assertEquals(0, BoardScreen.levelIndex);
        // listRecordStores returns null when the suite has no record stores, so not even the sound
        // answer was saved.
        assertTrue("nothing was saved", RecordStore.listRecordStores() == null);
    }
}
