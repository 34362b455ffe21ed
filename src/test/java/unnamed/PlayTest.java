/*
 * Checks cursor wrapping and the fire key that picks and drops a piece. It then makes a swap that
 * forms no line, which must leave the column as it was and score nothing, and one that does. After
 * that, the board must be full again, with as many gold cells as pieces cleared.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlayTest {
    @Test
    public void cursorSelectionSwapsLinesAndRefill() {
        Board.newGame();
        Board.moveTo(0, 4);
        Game.press(Game.LEFT);
        assertEquals("the cursor wraps", 7, Board.col());
        Game.press(Game.FIRE);
        assertTrue("fire picks the piece", (Boolean) Board.get("pieceSelected"));
        Game.press(Game.FIRE);
        assertFalse("and puts it back", (Boolean) Board.get("pieceSelected"));

        // findSwap returns {column, row, direction}, passed straight to swap; false asks for a
        // swap that makes no line.
        int[] miss = Board.findSwap(false);
        byte[][] before = Board.pieces();
        // A copy of the column is kept to compare with after settling.
        byte[] column = before[miss[0]].clone();
        Board.swap(miss[0], miss[1], miss[2]);
        Board.settle();
        assertArrayEquals("a swap without a line swaps back", column, Board.pieces()[miss[0]]);
        assertEquals(0, BoardScreen.score);

        int[] hit = Board.findSwap(true);
        Board.swap(hit[0], hit[1], hit[2]);
        Board.settle();
        assertTrue("a line of three clears", BoardScreen.matchCount >= 3);
        // Three pieces at 50 give 150; the assert expects at least 3 more from the combo.
        assertTrue("and scores 50 a piece and the combo", BoardScreen.score >= 153);
        int gold = 0;
        for (int x = 0; x < 8; x++) {
            for (int y = 0; y < 8; y++) {
                assertNotEquals("pieces fell and refilled the board", 0, Board.pieces()[x][y]);
                gold += (Board.cells()[x][y] & 0x80) != 0 ? 1 : 0;
            }
        }
        // Only this line has cleared since newGame, so the gold cells must number matchCount.
        assertEquals("cleared cells turn gold", BoardScreen.matchCount, gold);
    }
}
