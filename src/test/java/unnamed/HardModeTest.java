/*
 * Drives the end of the second world into hard mode. It sets the world and level by hand, ends the
 * level with code 2008 and waits for the bonus count. It then walks the high score table and the
 * world completed text back to the main menu, and reopens the game into the first hard level. The
 * state is static and shared, so the test starts with newGame and dismiss before changing world
 * and levelIndex.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HardModeTest {
    @Test
    public void theSecondWorldEndsInTheHardRoad() {
        Board.newGame();
        Board.dismiss();
        BoardScreen.world = 1;
        BoardScreen.levelIndex = 24; // the second world's last level
        Game.code(2008);
        Game.waitUntil("the counted bonus", () -> BoardScreen.gameState == -3 && Board.get("displayedScore").equals(10000));
        assertTrue(BoardScreen.hardMode);
        assertEquals(0, BoardScreen.world);
        Game.press(Game.FIRE);
        assertEquals("a fifth level offers the high score table", -8, BoardScreen.gameState);
        assertEquals("A", QuestCanvas.recordNames[1].toString());
        assertEquals(10000, QuestCanvas.recordScores[1]);
        Game.press(Game.FIRE, Game.FIRE);
        assertEquals("the world completed text", QuestCanvas.mainFont.getString(215), QuestCanvas.textBuffer.toString());
        Game.press(Game.FIRE);
        Game.waitUntil("the main menu", () -> QuestCanvas.currentScene instanceof SequenceScreen && Game.showing(0));
        Game.open(24);
        Game.waitUntil("world progress", () -> QuestCanvas.currentScene instanceof BoardScreen && BoardScreen.gameState == -5);
        Game.press(Game.FIRE);
        // The number of story pages is not fixed, so fire is pressed until gameState leaves -1
        // instead of a set number of times.
        while (BoardScreen.gameState == -1) {
            Game.press(Game.FIRE); // the story's pages
        }
        Game.waitUntil("the first hard level", () -> BoardScreen.gameState == 0);
        assertTrue(BoardScreen.hardMode);
        // totalTime counts 720 per minute, so three minutes is 3 × 720 = 2160.
        assertEquals("L26 gives three minutes", 3 * 720, Board.get("totalTime"));
    }
}
