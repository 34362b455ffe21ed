package unnamed;

import java.lang.reflect.Field;

/** Reads and arranges the board of the running BoardScreen, and plays moves on it by keys. */
final class Board {
    /**
     * Reads a static field by name, private ones included. A wrong name fails the test as an
     * AssertionError.
     */
    static Object get(String name) {
        try {
            Field field = BoardScreen.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void set(String name, Object value) {
        try {
            Field field = BoardScreen.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static byte[][] pieces() {
        return (byte[][]) get("pieceTypes");
    }

    static byte[][] cells() {
        return (byte[][]) get("cellFlags");
    }

    static int col() {
        return (Integer) get("cursorCol");
    }

    static int row() {
        return (Integer) get("cursorRow");
    }

    /** Starts a new story game under the name A and skips the first story, to the first board. */
    static void newGame() {
        Game.startToMenu();
        play();
    }

    /** From the main menu: New game, the name A, the first story skipped, to the first board. */
    static void play() {
        Game.open(10);
        Game.tap(2, 1);
        Game.press(Game.SOFT_LEFT);
        // Entering the name: key 2 tapped once, then SOFT_LEFT. The story shows as gameState -1,
        // and SOFT_RIGHT skips it.
        Game.waitUntil("the story", () -> QuestCanvas.currentScene instanceof BoardScreen && BoardScreen.gameState == -1);
        Game.press(Game.SOFT_RIGHT);
        Game.waitUntil("the board", () -> BoardScreen.gameState == 0);
    }

    /**
     * Lays out plain cells holding kinds (x + 2y) % 4 + 1, which make no line, with two moves left
     * (swapping (2, 4) and (3, 4) lines up column 3, (6, 4) and (7, 4) column 7), then the given
     * pieces {x, y, piece, cell}. A level that ran out of moves is retried first.
     */
    static void arrange(int[]... pieces) {
        if (BoardScreen.gameState == -4) {
            Game.press(Game.FIRE);
            Game.waitUntil("the retry", () -> BoardScreen.gameState == 0);
        }
        // Holding the canvas lock keeps the game loop from running a frame on a half-laid board.
        synchronized (QuestCanvas.instance) {
            for (int x = 0; x < 8; x++) {
                for (int y = 0; y < 8; y++) {
                    // Along a row the kinds cycle 1 to 4, and down a column they alternate between
                    // two values, so no three match.
                    pieces()[x][y] = (byte) ((x + 2 * y) % 4 + 1);
                    cells()[x][y] = 1;
                }
            }
            // Column 3 alternates 4 and 2 down its rows, so a 2 moved into (3, 4) meets the 2s at
            // (3, 3) and (3, 5). Column 7 works the same way.
            pieces()[2][4] = 2;
            pieces()[6][4] = 2;
            for (int[] piece : pieces) {
                pieces()[piece[0]][piece[1]] = (byte) piece[2];
                cells()[piece[0]][piece[1]] = (byte) piece[3];
            }
            // Marks the changed board to be painted in full.
            QuestCanvas.needsRepaint = true;
        }
    }

    /** Closes the popups the board shows, as a player reads them. */
    static void dismiss() {
        while (BoardScreen.messageShowing) {
            Game.press(QuestCanvas.choiceState == 0 ? Game.DOWN : Game.FIRE);
        }
    }

    /** Moves the cursor to the cell with the arrow keys. */
    static void moveTo(int col, int row) {
        while (col() != col) {
            Game.press(col() < col ? Game.RIGHT : Game.LEFT);
        }
        while (row() != row) {
            Game.press(row() < row ? Game.DOWN : Game.UP);
        }
    }

    /** Picks the piece at (col, row) and swaps it the way of the arrow key, then waits for the board to settle or a popup. */
    static void swap(int col, int row, int key) {
        dismiss();
        moveTo(col, row);
        Game.press(Game.FIRE);
        Game.press(key);
        // Returns on a popup or once gameState is 0 or below.
        Game.waitUntil("the board to settle", () -> BoardScreen.messageShowing || BoardScreen.gameState <= 0);
    }

    /** Reads the popups until the board settles. */
    static void settle() {
        do {
            dismiss();
            Game.waitUntil("the board to settle", () -> BoardScreen.messageShowing || BoardScreen.gameState <= 0);
        } while (BoardScreen.messageShowing);
    }

    static boolean swappable(int x, int y) {
        // Swappable only in a cell whose low three bits are 1, holding a piece that is not 0 and
        // has neither of the top two bits set.
        return (cells()[x][y] & 7) == 1 && (pieces()[x][y] & 0xc0) == 0 && pieces()[x][y] != 0;
    }

    /** As BoardScreen.isPartOfLine: a run of three of its type through (x, y). */
    static boolean inLine(byte[][] p, int x, int y) {
        // Only the low five bits are compared, so pieces with other bits set still match by type.
        int type = p[x][y] & 0x1f;
        if (type == 0) {
            return false;
        }
        int across = 1, down = 1;
        for (int i = x - 1; i >= 0 && (p[i][y] & 0x1f) == type; i--) across++;
        for (int i = x + 1; i < 8 && (p[i][y] & 0x1f) == type; i++) across++;
        for (int i = y - 1; i >= 0 && (p[x][i] & 0x1f) == type; i--) down++;
        for (int i = y + 1; i < 8 && (p[x][i] & 0x1f) == type; i++) down++;
        return across >= 3 || down >= 3;
    }

    /** A swap {col, row, RIGHT or DOWN} whose outcome, making a line or not, is the one asked for. */
    static int[] findSwap(boolean makesLine) {
        for (int y = 0; y < 8; y++) {
            for (int x = 0; x < 8; x++) {
                for (int d = 0; d < 2; d++) {
                    // d 0 pairs a cell with its right neighbour and d 1 with the cell below, so
                    // each pair is tried once.
                    int x2 = x + 1 - d, y2 = y + d;
                    if (x2 > 7 || y2 > 7 || !swappable(x, y) || !swappable(x2, y2)) {
                        continue;
                    }
                    // The swap is tried on a copy of every column, leaving the real board
                    // untouched.
                    byte[][] p = new byte[8][];
                    for (int i = 0; i < 8; i++) {
                        p[i] = pieces()[i].clone();
                    }
                    byte a = p[x][y];
                    p[x][y] = p[x2][y2];
                    p[x2][y2] = a;
                    // Swapping two equal pieces changes nothing, so such pairs never count.
                    if ((inLine(p, x, y) || inLine(p, x2, y2)) == makesLine && p[x][y] != p[x2][y2]) {
                        return new int[] {x, y, d == 0 ? Game.RIGHT : Game.DOWN};
                    }
                }
            }
        }
        return null;
    }
}
