/*
 * Checks the Continue and Select level routes from the main menu. The methods share one running
 * game, so name order matters: b_ starts on the level 2 board where a_ ends, and reads the save
 * that a_ left.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ContinueTest {
    /**
     * Leaves a board for the main menu through the pause menu. When the quit entry leads to a
     * further screen (sequence 5), the left soft key answers it before the menu is reached.
     */
    static void quitToMenu() {
        Board.dismiss();
        Game.press(Game.SOFT_RIGHT);
        Game.waitUntil("the pause menu", () -> SequenceScreen.sequence[0] == 7);
        Game.open(36);
        if (SequenceScreen.sequence[0] == 5) {
            Game.press(Game.SOFT_LEFT);
        }
        Game.waitUntil("the main menu", () -> QuestCanvas.currentScene instanceof SequenceScreen && SequenceScreen.sequence[0] == 0);
    }

    /**
     * Skips the first three ints of the save record and returns the fourth, which b_ compares with
     * the level index that a_ reached.
     */
    static int savedLevel() throws Exception {
        DataInputStream saved = Game.saved();
        for (int i = 0; i < 3; i++) {
            saved.readInt();
        }
        return saved.readInt();
    }

    @Test
    public void a_continueResumesTheSavedLevel() throws Exception {
        Board.newGame();
        Board.dismiss();
        // Debug code 2008 ends the level. The wait then lasts until the bonus count shows 10000.
        Game.code(2008);
        Game.waitUntil("the counted bonus", () -> BoardScreen.gameState == -3 && Board.get("displayedScore").equals(10000));
        Game.press(Game.FIRE);
        assertEquals("world progress", -5, BoardScreen.gameState);
        quitToMenu();
        assertTrue("Continue with progress", Game.entries().contains(20));
        Game.open(20);
        Game.waitUntil("world progress", () -> QuestCanvas.currentScene instanceof BoardScreen && BoardScreen.gameState == -5);
        Game.press(Game.FIRE);
        // Each Fire moves on one screen: from world progress to level 2's story, held in the
        // shared text buffer.
        assertEquals("level 2's story", QuestCanvas.mainFont.getString(152), QuestCanvas.textBuffer.toString());
        Game.press(Game.FIRE);
        Game.waitUntil("level 2", () -> BoardScreen.gameState == 0);
        assertEquals(1, BoardScreen.levelIndex);
        assertEquals(10000, BoardScreen.score);
    }

    @Test
    public void b_selectLevelPlaysAnUnlockedLevelWithoutStoryOrSaves() throws Exception {
        quitToMenu();
        // Debug code 2014 opens the first world's levels, as DebugCodesTest checks, so Select
        // level has one to offer.
        Game.code(2014);
        Game.open(12);
        Game.press(Game.SOFT_RIGHT);
        Game.open(11);
        assertEquals(9, SequenceScreen.sequence[0]);
        assertEquals("the world row", 1, SequenceScreen.stepIndex);
        // From the world row these keys end on world 1 and level index 2, the values asserted
        // below.
        Game.press(Game.RIGHT, Game.DOWN, Game.RIGHT, Game.RIGHT);
        Game.press(Game.FIRE);
        Game.waitUntil("the board without a story", () -> QuestCanvas.currentScene instanceof BoardScreen && BoardScreen.gameState == 0);
        assertEquals(1, BoardScreen.world);
        assertEquals(2, BoardScreen.levelIndex);
        assertFalse(BoardScreen.storyMode);
        // The save still holds the level index 1 from a_, so playing a selected level wrote
        // nothing.
        assertEquals("nothing saved", 1, savedLevel());
    }
}
