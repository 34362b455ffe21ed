package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayRulesTest {
    /**
     * GOLD and DOUBLE_LOCK share 0x80 but apply to different arrays, GOLD and SILVER to cells and
     * the locks to pieces; RELIC and CURSED are piece kinds.
     */
    static final int GOLD = 0x80, SILVER = 0x20, LOCK = 0x40, DOUBLE_LOCK = 0x80, RELIC = 12, CURSED = 10;

    @Test
    public void a_linesLoosenLocksAndClearDirt() {
        Board.newGame();
        Board.dismiss();
        // Three 5s lie on row 7 at columns 0 to 2, and moving the 5 at (3, 6) down to (3, 7) makes
        // a line of four along row 7.
        Board.arrange(new int[] {0, 7, 5 | LOCK, 1}, new int[] {1, 7, 5, 2}, new int[] {2, 7, 5 | DOUBLE_LOCK, 1}, new int[] {3, 6, 5, 1});
        Board.swap(3, 6, Game.DOWN);
        Board.settle();
        assertEquals("the plain piece clears", GOLD, Board.cells()[3][7] & GOLD);
        assertEquals("the lock opens, then the next line clears it", GOLD, Board.cells()[0][7] & GOLD);
        // The cell that started at 2 ends at 1, with GOLD set.
        assertEquals("the dirt washes away, then the cell clears", 1 | GOLD, Board.cells()[1][7] & (7 | GOLD));
        // One line leaves the double-locked 5 in place and its cell not gold.
        assertEquals("the double lock needs two lines", 5, Board.pieces()[2][7]);
        assertEquals(0, Board.cells()[2][7] & GOLD);
    }

    @Test
    public void b_relicLinesGiveItemsThatClearAPiece() {
        // Moving the relic at (6, 4) down to (6, 5) lines up three relics on row 5; the one at (7,
        // 7) sits on the bottom row.
        Board.arrange(new int[] {4, 5, RELIC, 1}, new int[] {5, 5, RELIC, 1}, new int[] {6, 4, RELIC, 1}, new int[] {7, 7, RELIC, 1});
        Board.swap(6, 4, Game.DOWN);
        assertTrue("an item, with its popup", BoardScreen.messageShowing);
        // Read before settle, while the popup is still up.
        assertEquals("from the line, not from the relic leaving at the bottom", 1, BoardScreen.itemCount);
        Board.settle();
        Board.moveTo(0, 0);
        // Soft left uses the item on the cursor cell, (0, 0).
        Game.press(Game.SOFT_LEFT);
        Board.settle();
        assertEquals(0, BoardScreen.itemCount);
        assertEquals("the item clears the piece under the cursor", GOLD, Board.cells()[0][0] & GOLD);
    }

    @Test
    public void c_cursedLinesCostPointsAndGold() {
        Board.dismiss();
        // The 10,000 points from the code let a loss of 225 stay above zero.
        Game.code(2012);
        // Cursed pieces sit at (0, 2), (1, 2) and (2, 1), and the first cell starts gold and
        // silver; moving (2, 1) down makes the line of three.
        Board.arrange(new int[] {0, 2, CURSED, 1 | GOLD | SILVER}, new int[] {1, 2, CURSED, 1}, new int[] {2, 1, CURSED, 1});
        int before = BoardScreen.score, lowest = before;
        boolean goldTaken = false;
        Board.moveTo(2, 1);
        Game.press(Game.FIRE);
        Game.hold(Game.DOWN);
        // The score and gold mark are sampled for three seconds while the line clears, keeping the
        // lowest score seen rather than the last.
        for (long end = System.currentTimeMillis() + 3000; System.currentTimeMillis() < end; ) {
            lowest = Math.min(lowest, BoardScreen.score);
            goldTaken |= (Board.cells()[0][2] & GOLD) == 0;
        }
        // Three cursed pieces at 75 each: before - 225.
        assertEquals("75 points a cursed piece", before - 3 * 75, lowest);
        assertTrue("and the gold under it", goldTaken);
        Board.settle();
    }

    @Test
    public void d_secondWorldCellsTurnSilverFirst() {
        // Set directly, so this arrange follows second-world cell rules.
        BoardScreen.world = 1;
        // Moving (7, 1) up to (7, 0) makes three 5s on row 0, from column 5 to 7.
        Board.arrange(new int[] {5, 0, 5, 1}, new int[] {6, 0, 5, 1}, new int[] {7, 1, 5, 1});
        Board.moveTo(7, 1);
        Game.press(Game.FIRE);
        Game.hold(Game.UP);
        // The wait takes either mark; the assert below then requires SILVER without GOLD.
        Game.waitUntil("the line to clear", () -> (Board.cells()[5][0] & (SILVER | GOLD)) != 0);
        assertEquals("a first line turns the cell silver", SILVER, Board.cells()[5][0] & (SILVER | GOLD));
        Board.settle();
    }

    @Test
    public void e_idleHintAndTheTimer() {
        Board.arrange();
        int time = (Integer) Board.get("timeLeft");
        Board.swap(2, 4, Game.RIGHT);
        assertTrue("the timer runs after a move", (Integer) Board.get("timeLeft") < time);
        Board.settle();
        Game.waitUntil("the hint after idling", () -> (Integer) Board.get("hintCountdown") <= 0);
        // 300 puts the timer near its end, where the gauge blinks.
        Board.set("timeLeft", 300);
        boolean red = false, plain = false;
        for (int i = 0; i < 40 && !(red && plain); i++) {
            // Pixel (171, 100) lies on the gauge; up to 40 frames are sampled until both red and
            // non-red have been seen.
            boolean shown = (Game.screen()[100 * 176 + 171] & 0xffffff) == 0xff0000;
            red |= shown;
            plain |= !shown;
            Game.frames(1);
        }
        assertTrue("the gauge blinks red near the end", red && plain);
    }

    @Test
    public void f_aRefilledBoardKeepsItsLocksAndHasOnlyKnownKinds() throws Exception {
        Board.arrange(new int[] {4, 4, 3 | LOCK, 1});
        // fillBoard is private and static, so it is reached by reflection and invoked with a null
        // target.
        java.lang.reflect.Method fillBoard = BoardScreen.class.getDeclaredMethod("fillBoard");
        fillBoard.setAccessible(true);
        synchronized (QuestCanvas.instance) {
            fillBoard.invoke(null); // as loadLevel does when a board has no move
        }
        int kinds = (Integer) Board.get("tileKinds");
        for (int x = 0; x < 8; x++) {
            for (int y = 0; y < 8; y++) {
                // The low five bits hold the kind, and 0xc0 holds the two lock bits.
                int kind = Board.pieces()[x][y] & 0x1f;
                assertTrue("kind " + kind, kind >= 1 && kind <= kinds || kind == RELIC || kind == CURSED);
            }
        }
        // The refill keeps the lock bit on (4, 4).
        assertEquals(LOCK, Board.pieces()[4][4] & 0xc0);
    }
}
