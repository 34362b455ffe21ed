package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Proportional font drawn from one row of glyphs in an image, together with the string table of
 * the current language. The metrics file is UTF-8 text: the line height, then the character list
 * (empty when loadGlyphs supplies it), then one line "x width" per character, giving where its
 * glyph stands in the image. A string table is UTF-8 text of "id=text" lines; "%n" in a string
 * stands for the value set with setParameter(n).
 */
public final class BitmapFont {
    public int lineHeight;
    public int rightEdge;
    public int alignment = 4; // 4: x is the left edge of a line, 1: x is its centre
    public int maxLines = 1; // lines per page
    public int clipHeight = Integer.MAX_VALUE; // no glyph row is drawn at or below this y
    public int colorMode;

    private final Image glyphImage;
    private Image sheet;
    private String characters;
    private int[] glyphX;
    private int[] glyphWidth;
    private String[] strings = new String[0];
    private BitmapFont table = this; // the font whose string table getString reads
    private final String[] parameters = new String[10];

    public BitmapFont(int imageId, String path) {
        QuestCanvas.loadImage(imageId);
        glyphImage = sheet = QuestCanvas.imageCache[imageId];
        String[] lines = readLines(path);
        // The first line is the line height; surrounding spaces are ignored.
        lineHeight = Integer.parseInt(lines[0].trim());
        characters = lines[1];
        // Every line after the first two describes one glyph, and glyph i belongs to character i
        // of characters.
        glyphX = new int[lines.length - 2];
        glyphWidth = new int[lines.length - 2];
        for (int i = 0; i < glyphX.length; i++) {
            String line = lines[i + 2].trim();
            int space = line.indexOf(' ');
            glyphX[i] = Integer.parseInt(line.substring(0, space));
            glyphWidth[i] = Integer.parseInt(line.substring(space + 1).trim());
        }
    }

    // The resource as lines of UTF-8 text.
    private static String[] readLines(String path) {
        String text = "";
        try {
            text = new String(SoundPlayer.readResource(path), "UTF-8");
        } catch (Exception e) { // a missing resource gives no text
        }
        // a final newline ends the last line and starts none
        int count = text.endsWith("\n") ? 0 : 1;
        for (int i = text.indexOf('\n'); i >= 0; i = text.indexOf('\n', i + 1)) {
            count++;
        }
        String[] lines = new String[count];
        int start = 0;
        for (int i = 0; i < count; i++) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            // A CR before the newline is dropped so CRLF files read the same. The end > start test
            // keeps an empty line from looking back at the previous newline, or at index -1 on the
            // first line.
            lines[i] = text.substring(start, end > start && text.charAt(end - 1) == '\r' ? end - 1 : end);
            start = end + 1;
        }
        return lines;
    }

    public void loadStrings(String path) {
        String[] lines = readLines(path);
        // The first pass sizes the table to the highest id plus one. Ids may leave gaps; those
        // stay null and read as "". A line with no '=', or with '=' first, is skipped. With a
        // repeated id the last line wins.
        int count = 0;
        for (int i = 0; i < lines.length; i++) {
            int equals = lines[i].indexOf('=');
            if (equals > 0) {
                count = Math.max(count, Integer.parseInt(lines[i].substring(0, equals)) + 1);
            }
        }
        strings = new String[count];
        for (int i = 0; i < lines.length; i++) {
            int equals = lines[i].indexOf('=');
            if (equals > 0) {
                strings[Integer.parseInt(lines[i].substring(0, equals))] = lines[i].substring(equals + 1);
            }
        }
    }

    // This font's characters become string id of src, and its strings are looked up in src.
    public void loadGlyphs(BitmapFont src, int id) {
        // After this call, getString on this font reads the strings of src, not its own.
        table = src;
        characters = src.getString(id);
    }

    public String getString(int id) {
        String[] found = table.strings;
        // An id out of range, or one with no line, gives an empty string.
        if (id < 0 || id >= found.length || found[id] == null) {
            return "";
        }
        return found[id];
    }

    public void setParameter(int n, String s) {
        parameters[n] = s;
    }

    // The text with every "%n" replaced by parameter n; an unset parameter gives nothing.
    private String expand(String s) {
        if (s.indexOf('%') < 0) {
            return s;
        }
        StringBuffer out = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Only one digit follows '%', so parameters run 0 to 9. With parameter 1 set to "3",
            // "x%1y%z" gives "x3y%z", and "%12" gives "32".
            if (c == '%' && i + 1 < s.length() && Character.isDigit(s.charAt(i + 1))) {
                String value = parameters[s.charAt(++i) - '0'];
                if (value != null) {
                    out.append(value);
                }
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    // Glyph index of c, or -1 when the font has none; U+00A0 draws as a space.
    private int glyph(char c) {
        return characters.indexOf(c == '\u00a0' ? ' ' : c);
    }

    private int charWidth(char c) {
        int g = glyph(c);
        // A character not in the list, or past the last metrics line, has no width. drawLines
        // skips it the same way, so measuring and centring agree.
        return g < 0 || g >= glyphWidth.length ? 0 : glyphWidth[g];
    }

    private int width(String s, int start, int end) {
        int w = 0;
        for (int i = start; i < end; i++) {
            w += charWidth(s.charAt(i));
        }
        return w;
    }

    public int textWidth(int id) {
        return stringWidth(getString(id));
    }

    public int stringWidth(String s) {
        s = expand(s);
        return width(s, 0, s.length());
    }

    public int stringWidth(StringBuffer s) {
        return stringWidth(s.toString());
    }

    private static int skipSpaces(String s, int i) {
        while (i < s.length() && s.charAt(i) == ' ') {
            i++;
        }
        return i;
    }

    /**
     * The one line-breaking rule: the line that starts at start ends before the last plain space
     * that keeps it within width. A word wider than the line stands alone on it; U+00A0 never
     * breaks.
     */
    private int lineEnd(String s, int start, int width) {
        int end = s.indexOf(' ', start);
        if (end < 0) {
            return s.length();
        }
        // The first word is taken whatever its width, which is how a word wider than the line
        // stands alone.
        int w = width(s, start, end);
        while (end < s.length()) {
            // Each step adds the spaces and the next word. The line ends before the first word
            // that would overflow, so end rests on a space or the end of s.
            int next = s.indexOf(' ', skipSpaces(s, end));
            if (next < 0) {
                next = s.length();
            }
            w += width(s, end, next);
            if (w > width) {
                break;
            }
            end = next;
        }
        return end;
    }

    // Room for a line drawn at x: up to rightEdge, or on both sides of x when centred.
    private int lineWidth(int x) {
        // Example: with rightEdge 60 and x 30, a centred line has 60 pixels and a left-aligned one
        // 30.
        return (alignment & 1) != 0 ? (rightEdge - x) << 1 : rightEdge - x;
    }

    private int pageLines() {
        return maxLines < 1 ? 1 : maxLines;
    }

    public int[] layoutLines(int id, int width, int align, int start) {
        // align only places the lines; width alone decides where they break
        String s = expand(getString(id));
        int count = 0;
        // Breaks after skipping the spaces at each break, exactly as drawLines does, so the count
        // matches what is drawn.
        for (int i = skipSpaces(s, start); i < s.length(); i = skipSpaces(s, lineEnd(s, i, width))) {
            count++;
        }
        return new int[] {count};
    }

    public int getPageOffset(int x, StringBuffer t, int page) {
        String s = expand(t.toString());
        int start = skipSpaces(s, 0);
        // Skips page * pageLines() lines. If the text runs out first, the result is -1.
        for (int line = page * pageLines(); line > 0 && start < s.length(); line--) {
            start = skipSpaces(s, lineEnd(s, start, lineWidth(x)));
        }
        return start < s.length() ? start : -1;
    }

    // Draws up to count lines of s from start, wrapped for x, the first with its glyph tops at y.
    private void drawLines(Graphics g, int x, int y, String s, int start, int count) {
        s = expand(s);
        for (int i = skipSpaces(s, start); i < s.length() && count-- > 0; y += lineHeight) {
            int end = lineEnd(s, i, lineWidth(x));
            int cx = (alignment & 1) != 0 ? x - (width(s, i, end) >> 1) : x;
            // Only rows above clipHeight are drawn. A line at or below it still advances y but
            // draws nothing.
            int rows = Math.min(sheet.getHeight(), clipHeight - y);
            for (; i < end; i++) {
                int glyph = glyph(s.charAt(i));
                if (glyph >= 0 && glyph < glyphWidth.length) {
                    if (rows > 0 && glyphWidth[glyph] > 0) {
                        // Every glyph is cut from row 0 of the sheet at its glyphX, so the sheet
                        // holds a single row of glyphs.
                        g.drawRegion(sheet, glyphX[glyph], 0, glyphWidth[glyph], rows, 0, cx, y, Graphics.TOP | Graphics.LEFT);
                    }
                    cx += glyphWidth[glyph];
                }
            }
            // Spaces at a break are not drawn at the start of the next line.
            i = skipSpaces(s, end);
        }
    }

    public void drawText(Graphics g, int x, int y, int id) {
        drawLines(g, x, y, getString(id), 0, Integer.MAX_VALUE);
    }

    public void drawText(Graphics g, int x, int y, StringBuffer t) {
        drawLines(g, x, y, t.toString(), 0, Integer.MAX_VALUE);
    }

    public void drawPage(Graphics g, int x, int y, StringBuffer t, int start) {
        drawLines(g, x, y, t.toString(), start, pageLines());
    }

    public void drawWrappedText(Graphics g, int x, int y, int id, int start) {
        drawLines(g, x, y, getString(id), start, pageLines());
    }

    // String headingId centred below rightEdge at y, then a page of bodyId from start, gap pixels
    // under the heading.
    public void drawTextBlock(Graphics g, int headingId, int y, int bodyId, int gap, int start) {
        // The x is the heading's left edge, which centres it only while alignment is 4.
        drawText(g, (rightEdge - textWidth(headingId)) >> 1, y, headingId);
        // The body starts at x 0, so it wraps at rightEdge.
        drawWrappedText(g, 0, y + lineHeight + gap, bodyId, start);
    }

    // One line of text from start, centred in the width from x.
    public void drawLabel(Graphics g, int x, int y, int width, String text, int start) {
        // Cutting first makes the width measure only the part that is drawn.
        text = text.substring(start);
        drawLines(g, x + ((width - stringWidth(text)) >> 1), y, text, 0, 1);
    }

    // Draws with the glyph image imageId, laid out as this font's own, until resetColor.
    public void setColorIndex(int imageId) {
        QuestCanvas.loadImage(imageId);
        // The new image is cut with this font's glyphX and glyphWidth, so it needs the same
        // layout.
        sheet = QuestCanvas.imageCache[imageId];
    }

    public void resetColor() {
        sheet = glyphImage;
    }
}
