/*
 * Drives the code-entry menu as a player would: multi-tap typing, Delete on the right soft key, a
 * wrong code that shows the hint and clears the input, then a code that starts hard mode on world
 * 2 and its story.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CodeEntryTest {
    @Test
    public void multiTapDeleteWrongCodeAndHardMode() {
        Game.startToMenu();
        Game.open(17);
        assertEquals(14, SequenceScreen.sequence[0]);
        // Tap holds each press for one frame with no pause between, so both taps of 3 fall in one
        // multi-tap run and cycle to its second letter.
        Game.tap(3, 2);
        assertEquals("the same key cycles D, E", "E", SequenceScreen.textInput.toString());
        assertEquals(218, InputCanvas.getSoftKey(1));
        Game.press(Game.SOFT_RIGHT);
        assertEquals("Delete removes it", "", SequenceScreen.textInput.toString());
        assertEquals("then the key reads Back", 0, InputCanvas.getSoftKey(1));

        Game.tap(2, 1);
        // Hold returns as soon as the release is read, without the five extra frames that press
        // waits.
        Game.hold(Game.SOFT_LEFT);
        assertTrue("a wrong code shows the hint", SequenceScreen.showHint);
        assertEquals("and clears", "", SequenceScreen.textInput.toString());

        Game.waitUntil("the hint to go", () -> !SequenceScreen.showHint);
        Game.tap(3, 2);
        // Two separate tap calls: the five-frame pause that ends the first makes the second start
        // a new letter, which gives the two Ms of the asserted text.
        Game.tap(6, 1);
        Game.tap(6, 1);
        Game.tap(2, 1);
        assertEquals("EMMA", SequenceScreen.textInput.toString());
        Game.press(Game.SOFT_LEFT);
        Game.waitUntil("the board scene", () -> QuestCanvas.currentScene instanceof BoardScreen);
        assertTrue(BoardScreen.hardMode);
        assertEquals("the code starts the hard road", 2, BoardScreen.world);
        Game.waitUntil("its story", () -> BoardScreen.gameState == -1);
    }
}
