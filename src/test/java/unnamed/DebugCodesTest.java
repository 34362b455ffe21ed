/*
 * Types each debug code, # and four digits, on one running board and checks the flag or counter it
 * sets. The codes run in sequence on one game, so each later check sees the earlier codes'
 * effects.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DebugCodesTest {
    @Test
    public void poundAndFourDigits() {
        Board.newGame();
        Board.dismiss();
        Game.code(2005);
        assertTrue("frame rate", QuestCanvas.showFps);
        Game.code(2006);
        assertTrue("free memory", QuestCanvas.showMemory);
        Game.code(2010);
        assertTrue("the timer stops", BoardScreen.timerStopped);
        Game.code(2011);
        assertEquals("an item", 1, BoardScreen.itemCount);
        assertTrue("with its popup", BoardScreen.messageShowing);
        // Closes the item popup before the next code is typed.
        Board.dismiss();
        Game.code(2016);
        assertFalse("the HUD hides", BoardScreen.hudVisible);
        Game.code(2014);
        assertEquals("the first world's levels open", 1, BoardScreen.bestWorld);
        assertEquals(24, BoardScreen.bestProgress);
        Game.code(2015);
        assertTrue("hard mode", BoardScreen.hardMode);
        assertEquals(0, BoardScreen.world);
    }
}
