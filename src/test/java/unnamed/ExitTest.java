/*
 * Checks that Exit asks first, No returns to the main menu, and Yes ends the game loop, leaving
 * its thread null.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ExitTest {
    @Test
    public void exitAsksThenEndsTheMidlet() {
        Game.startToMenu();
        Game.open(23);
        assertEquals("a confirmation", 6, SequenceScreen.sequence[0]);
        Game.press(Game.SOFT_RIGHT);
        assertEquals("No goes back", 0, SequenceScreen.sequence[0]);
        Game.open(23);
        QuestCanvas.instance.keyPressed(Game.SOFT_LEFT);
        Game.waitUntil("Yes to end the game loop", () -> QuestCanvas.thread == null);
    }
}
