/*
 * Turns the screen through Options, then starts play. It checks that the board is drawn turned,
 * with the backdrop above it and a piece that stays in the next frame painted in part, and that
 * the arrow keys act on the turned board.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class RotatedTest {
    static final int BACKDROP = 0x3c281e;

    /**
     * Returns the RGB of pixel (x, y) in a 176-wide screen image; OptionsTest uses it too.
     */
    static int at(int[] screen, int x, int y) {
        return screen[y * 176 + x] & 0xffffff;
    }

    @Test
    public void theBoardTurnsAndTheArrowsFollowIt() {
        Game.startToMenu();
        Game.open(12);
        Game.open(31);
        Game.open(229);
        // Soft right leaves the options before Board.play starts a game.
        Game.press(Game.SOFT_RIGHT);
        Board.play();
        Board.dismiss();
        int[] screen = Game.screen();
        assertEquals("the backdrop beside the board stands above it", BACKDROP, at(screen, 100, 5));
        int piece = at(screen, 100, 100);
        assertNotEquals(BACKDROP, piece);
        assertEquals("the next frame keeps the board", piece, at(Game.screen(false), 100, 100));
        int col = Board.col(), row = Board.row();
        Game.press(Game.UP);
        assertEquals("up on the turned screen is left on the board", col - 1, Board.col());
        Game.press(Game.RIGHT);
        assertEquals("right is up", row - 1, Board.row());
    }
}
