/*
 * Checks that fire on the high score table opened from the main menu returns to the menu and does
 * not start a board.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HighScoresTest {
    @Test
    public void okOnTheTableGoesBackToTheMainMenuOnly() {
        Game.startToMenu();
        Game.open(13);
        assertEquals("the high score table", 4, SequenceScreen.sequence[0]);
        Game.press(Game.FIRE);
        // Twenty frames give the return to the menu time to finish before it is checked.
        Game.frames(20);
        assertTrue("the main menu shows", Game.showing(0));
        assertEquals(4, SequenceScreen.mode);
        assertFalse("and no board was opened", QuestCanvas.currentScene instanceof BoardScreen);
    }
}
