/*
 * Checks the main menu for a game with no progress. It covers the entry list, cursor wrapping with
 * a six-row scroll window, opening and leaving Options, and the Select level entry that appears
 * once levels are unlocked by code.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class MainMenuTest {
    @Test
    public void cursorWrapsAndScrollsEntriesFollowProgress() {
        Game.startToMenu();
        assertEquals("no progress: no Continue or Select level; More games outside demo mode",
                Arrays.asList(10, 12, 13, 15, 16, 17, 21, 23), Game.entries());
        assertEquals(0, SequenceScreen.stepIndex);
        Game.press(Game.UP);
        // Eight entries with six visible rows: index 7 makes scrollTop 7 - 6 + 1 = 2.
        assertEquals("up from the top wraps to Exit", 7, SequenceScreen.stepIndex);
        assertEquals("and scrolls it into the six visible rows", 2, SequenceScreen.scrollTop);
        Game.press(Game.DOWN);
        assertEquals(0, SequenceScreen.stepIndex);
        assertEquals(0, SequenceScreen.scrollTop);

        Game.open(12);
        assertEquals("fire opens Options", 2, SequenceScreen.sequence[0]);
        Game.press(Game.SOFT_RIGHT);
        assertEquals("Back returns", 0, SequenceScreen.sequence[0]);
        // Back pops the menu stack to -1, where the main menu sits.
        assertEquals(-1, SequenceScreen.stackTop);

        Game.code(2014); // the first world's levels unlocked
        // Options is opened and left again so the main menu is built anew after the code.
        Game.open(12);
        Game.press(Game.SOFT_RIGHT);
        assertTrue("a beaten level offers Select level", Game.entries().contains(11));
        Game.open(11);
        assertEquals(9, SequenceScreen.sequence[0]);
    }
}
