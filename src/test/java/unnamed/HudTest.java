/*
 * Compares the bottom HUD areas of several later frames, painted only in part, with a full repaint
 * taken first, so the item count and score must look the same in both.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HudTest {
    /** The pixels of the area, row by row. */
    static String area(int[] screen, int left, int top, int right, int bottom) {
        StringBuilder pixels = new StringBuilder();
        for (int y = top; y < bottom; y++) {
            for (int x = left; x < right; x++) {
                // The screen is 176 pixels wide, so row y starts at index y × 176; the alpha byte
                // is masked off so only RGB is compared.
                pixels.append(Integer.toHexString(screen[y * 176 + x] & 0xffffff)).append(' ');
            }
            pixels.append('\n');
        }
        return pixels.toString();
    }

    @Test
    public void itemCountAndScoreReadTheSameInFramesPaintedInPart() {
        Board.newGame();
        // Game.screen() with no argument is the full reference frame; screen(false) reads the
        // later frames.
        int[] full = Game.screen();
        for (int frame = 0; frame < 3; frame++) {
            Game.frames(2);
            int[] part = Game.screen(false);
            assertEquals("the item count 0 at the bottom left", area(full, 1, 190, 7, 202), area(part, 1, 190, 7, 202));
            assertEquals("the score 0 at the bottom centre", area(full, 85, 208, 91, 220), area(part, 85, 208, 91, 220));
        }
    }
}
