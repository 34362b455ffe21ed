/*
 * Opens the pause menu over a running board with soft right and works its sound, volume and help
 * entries, then resumes with entry 35. It checks that hideNotify pauses the game, that showNotify
 * returns to the pause menu, and that quitting asks to confirm before going to the main menu.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PauseTest {
    @Test
    public void pauseMenuOverTheBoardAndHiding() {
        Board.newGame();
        Board.dismiss();
        Game.press(Game.SOFT_RIGHT);
        Game.waitUntil("the pause menu", () -> QuestCanvas.suspended && SequenceScreen.sequence[0] == 7);
        assertTrue("over the board", QuestCanvas.currentScene instanceof BoardScreen);
        Game.open(2);
        assertFalse("sound toggles", QuestCanvas.soundPlayer.enabled);
        Game.press(Game.FIRE);
        assertTrue(QuestCanvas.soundPlayer.enabled);
        Game.press(Game.DOWN, Game.LEFT);
        // Down moves to the volume row and left lowers it by one, to 3.
        assertEquals("volume down", 3, QuestCanvas.volume);
        Game.open(15);
        assertEquals("help", 8, SequenceScreen.sequence[0]);
        Game.press(Game.SOFT_RIGHT);
        assertEquals(7, SequenceScreen.sequence[0]);
        Game.open(35);
        Game.waitUntil("the board again", () -> !QuestCanvas.suspended);
        assertEquals(0, BoardScreen.gameState);

        // Called directly, as the platform does when the canvas is hidden.
        QuestCanvas.instance.hideNotify();
        assertTrue("hidden, the game pauses", QuestCanvas.suspended);
        QuestCanvas.instance.showNotify();
        Game.waitUntil("the pause menu on return", () -> SequenceScreen.sequence[0] == 7);
        Game.open(36);
        assertEquals("quit asks first", 5, SequenceScreen.sequence[0]);
        Game.press(Game.SOFT_LEFT);
        Game.waitUntil("the main menu", () -> QuestCanvas.currentScene instanceof SequenceScreen && SequenceScreen.sequence[0] == 0);
    }
}
