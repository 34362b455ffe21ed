/*
 * Tests BitmapFont's line breaking, paging, clipping and centring on the game's main font. The
 * game is started first because the font loads its glyph image through QuestCanvas.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class FontTest {
    /** The lowest and highest row and the leftmost column where text was drawn on a blank image. */
    static int[] inked(Image image) {
        // Pixels are scanned row by row, so the first non-white one sets the top row and the last
        // sets the bottom. On a blank image the result is -1, -1 and the image width.
        int[] pixels = new int[image.getWidth() * image.getHeight()];
        image.getRGB(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        int top = -1, bottom = -1, left = image.getWidth();
        for (int i = 0; i < pixels.length; i++) {
            if ((pixels[i] & 0xffffff) != 0xffffff) {
                int y = i / image.getWidth();
                top = top < 0 ? y : top;
                bottom = y;
                left = Math.min(left, i % image.getWidth());
            }
        }
        return new int[] {top, bottom, left};
    }

    @Test
    public void lineBreaksPagesAlignmentAndClipping() {
        Game.start("test", "en");
        BitmapFont font = new BitmapFont(37, "/mainfont.font");
        font.maxLines = 1;
        // From x = 10 a line holds exactly "aa bb". The space after "bb" ends page 0, and skipping
        // it puts page 1 of "aa bb cc" at 6.
        font.rightEdge = 10 + font.stringWidth("aa bb");
        assertEquals("breaks at the last space that fits", 6, font.getPageOffset(10, new StringBuffer("aa bb cc"), 1));
        assertEquals("never at a no-break space", 3, font.getPageOffset(10, new StringBuffer("aa bb\u00a0cc"), 1));
        // Only one pixel is left from x = 10, so "aa" is already too wide. lineEnd stops at its
        // space, and page 1 starts at 3.
        font.rightEdge = 11;
        assertEquals("a word wider than the line stands alone", 3, font.getPageOffset(10, new StringBuffer("aa bb"), 1));
        assertEquals("no page past the text", -1, font.getPageOffset(10, new StringBuffer("aa bb"), 2));
        font.maxLines = 2;
        // Two lines per page hold both words, so no second page exists.
        assertEquals("pages of maxLines lines", -1, font.getPageOffset(10, new StringBuffer("aa bb"), 1));

        Image image = Image.createImage(60, 30);
        font.rightEdge = 60;
        font.clipHeight = 5;
        font.drawText(image.getGraphics(), 0, 0, new StringBuffer("HH"));
        // With y = 0, clipHeight 5 leaves rows = min(sheet height, 5), so rows 0 to 4 at most.
        assertEquals("no glyph row at or below clipHeight", 4, inked(image)[1]);

        image = Image.createImage(60, 30);
        font.clipHeight = Integer.MAX_VALUE;
        font.alignment = 1;
        font.drawText(image.getGraphics(), 30, 0, new StringBuffer("HH"));
        // With alignment 1 the line starts at x minus half its width; the last argument allows one
        // pixel of difference.
        assertEquals("centred on x", 30 - font.stringWidth("HH") / 2, inked(image)[2], 1);
    }
}
