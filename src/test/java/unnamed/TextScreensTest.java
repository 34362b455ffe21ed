/*
 * Checks drawn text by its colour: menu rows, soft key labels, the version on the about page, a
 * paged help text and the high score table. shows scans a box for an exact RGB value, so each
 * check only tells whether that colour appears in the box.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TextScreensTest {
    /**
     * TEXT is the main glyph colour, SELECTED the light glyphs of the chosen row, and LESS_ICON
     * the icon for earlier pages.
     */
    static final int TEXT = 0xf0d890, SELECTED = 0xffffff, LESS_ICON = 0xc8c8ff;

    /** Whether a pixel of the colour is shown in the area. */
    static boolean shows(int[] screen, int colour, int left, int top, int right, int bottom) {
        for (int y = top; y < bottom; y++) {
            for (int x = left; x < right; x++) {
                if ((screen[y * 176 + x] & 0xffffff) == colour) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void menuRowsSoftKeysPagesAndVersion() {
        Game.startToMenu();
        int[] menu = Game.screen();
        // The selected first row lies between y 82 and 94, and the next row 16 pixels lower, from
        // 98 to 110.
        assertTrue("the selected row is drawn with the light glyphs", shows(menu, SELECTED, 30, 82, 146, 94));
        assertFalse(shows(menu, TEXT, 30, 82, 146, 94));
        assertTrue("the other rows with the main glyphs", shows(menu, TEXT, 30, 98, 146, 110));
        assertFalse(shows(menu, SELECTED, 30, 98, 146, 110));
        assertTrue("OK at the bottom left", shows(menu, TEXT, 0, 208, 30, 220));
        Game.open(12);
        assertTrue("Back at the bottom right", shows(Game.screen(), TEXT, 140, 208, 176, 220));
        Game.press(Game.SOFT_RIGHT);

        Game.select(16);
        // The press is sent under the canvas lock and without a release, so the about page can be
        // read from its first frame.
        synchronized (QuestCanvas.instance) {
            QuestCanvas.instance.keyPressed(Game.FIRE);
        }
        // Yields until the about text with its %4 placeholder is in the buffer.
        while (QuestCanvas.textBuffer.indexOf("%4") < 0) {
            Thread.yield(); // the about page's first frame
        }
        // The buffer still holds %4, so equal widths mean the font measures it as the version
        // 1.0.0 from the first frame on.
        assertEquals("the about text shows the version from its first frame",
                QuestCanvas.mainFont.stringWidth(QuestCanvas.textBuffer.toString().replace("%4", "1.0.0")),
                QuestCanvas.mainFont.stringWidth(QuestCanvas.textBuffer));
        // Releases the key pressed by hand above before Game.press sends the next one.
        QuestCanvas.instance.keyReleased(Game.FIRE);
        Game.press(Game.FIRE);
        assertEquals("fire closes it", 0, SequenceScreen.sequence[0]);

        Game.open(15);
        Game.open(39);
        Game.waitUntil("the message box", () -> SequenceScreen.messageShown && !SequenceScreen.transitioning);
        // choiceState 0 with soft key 47 means more pages follow; the last page shows 3, OK.
        assertEquals("a long text starts with more pages", 0, QuestCanvas.choiceState);
        assertEquals(47, InputCanvas.getSoftKey(0));
        Game.press(Game.SOFT_LEFT);
        assertEquals(1, QuestCanvas.pageIndex);
        assertTrue("the icon for earlier pages", shows(Game.screen(), LESS_ICON, 150, 0, 176, 60));
        Game.press(Game.UP);
        assertEquals("up pages back", 0, QuestCanvas.pageIndex);
        // Soft left pages forward until choiceState changes on the last page.
        while (QuestCanvas.choiceState == 0) {
            Game.press(Game.SOFT_LEFT);
        }
        assertEquals("the last page offers OK", 3, InputCanvas.getSoftKey(0));
        int last = QuestCanvas.pageIndex;
        // Down on the last page does not move past it.
        Game.press(Game.DOWN);
        assertEquals("and the text ends there", last, QuestCanvas.pageIndex);
        Game.press(Game.SOFT_LEFT);
        Game.waitUntil("the help list again", () -> !SequenceScreen.messageShown && !SequenceScreen.transitioning);
        Game.press(Game.SOFT_RIGHT);

        Game.open(13);
        assertEquals("the high score table", 4, SequenceScreen.sequence[0]);
        assertEquals("Anna", QuestCanvas.recordNames[0].toString());
        assertEquals("Eva", QuestCanvas.recordNames[4].toString());
        // The table rows are drawn between y 90 and 170.
        assertTrue("its rows drawn", shows(Game.screen(), TEXT, 20, 90, 156, 170));
        Game.press(Game.SOFT_LEFT);
        assertEquals("Main menu", 0, SequenceScreen.sequence[0]);

    }
}
