/*
 * Walks a new game from name entry, through the two-page first story, to the first board. It
 * checks that an empty name is refused, that taps on the letter grid spell BEA, and the soft key
 * labels at each step.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NewGameTest {
    @Test
    public void nameThenStoryThenBoard() {
        Game.startToMenu();
        Game.open(10);
        assertEquals(16, SequenceScreen.sequence[0]);
        // Soft left then fire, with no letter typed yet, try to confirm an empty name.
        Game.press(Game.SOFT_LEFT);
        Game.press(Game.FIRE);
        assertEquals("an empty name is refused", 16, SequenceScreen.sequence[0]);
        // Each tap is a column and row of the letter grid; these three give B, E and A.
        Game.tap(2, 2);
        Game.tap(3, 2);
        Game.tap(2, 1);
        Game.press(Game.SOFT_LEFT);
        assertEquals("BEA", QuestCanvas.playerName.toString());
        Game.waitUntil("the story", () -> QuestCanvas.currentScene instanceof BoardScreen && BoardScreen.gameState == -1);
        // While more pages follow, choiceState is 0 and the right soft key offers 144.
        assertEquals("the first story has two pages", 0, QuestCanvas.choiceState);
        assertEquals(47, InputCanvas.getSoftKey(0));
        assertEquals(144, InputCanvas.getSoftKey(1));
        Game.press(Game.SOFT_LEFT);
        assertEquals(1, QuestCanvas.pageIndex);
        assertEquals("the last page has no Skip", -1, InputCanvas.getSoftKey(1));
        // Up pages back to the first page, where soft right skips the rest of the story.
        Game.press(Game.UP);
        assertEquals(0, QuestCanvas.pageIndex);
        Game.press(Game.SOFT_RIGHT);
        Game.waitUntil("the board", () -> BoardScreen.gameState == 0);
        assertEquals(0, BoardScreen.levelIndex);
        assertEquals(132, InputCanvas.getSoftKey(0));
        assertEquals(4, InputCanvas.getSoftKey(1));
    }
}
