package app.bubbles;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Writes text in one of the phone's fonts and one colour, wrapped into boxes.
 */
public final class TextRenderer {

    public int fontHeight;
    public int lineSpacing = 1;
    private final Font font;
    private final int color;

    public TextRenderer(Font font, int color) {
        this.font = font;
        this.color = color;
        this.fontHeight = font.getHeight();
    }

    /**
     * Breaks text into lines no wider than width, at spaces and at '\n'.
     * Each row holds the line's first character, its length and its width in pixels.
     */
    public short[][] wrapLines(char[] text, int width) {
        short[][] rows = new short[text.length + 1][];
        int count = 0;
        int start = 0;
        while (true) {
            int end = start;
            int breakAt = -1;
            while (end < text.length && text[end] != '\n') {
                if (text[end] == ' ') {
                    breakAt = end;
                }
                if (end > start && font.charsWidth(text, start, end + 1 - start) > width) {
                    if (breakAt > start) {
                        end = breakAt;
                    }
                    break;
                }
                end++;
            }
            rows[count++] = new short[] {(short) start, (short) (end - start), (short) font.charsWidth(text, start, end - start)};
            if (end >= text.length) {
                break;
            }
            start = end + 1;
            if (text[end] != '\n' && text[end] != ' ') {
                start = end;
            }
        }
        short[][] result = new short[count][];
        System.arraycopy(rows, 0, result, 0, count);
        return result;
    }

    public void drawString(Graphics g, String text, int x, int y, int anchor) {
        g.setFont(font);
        g.setColor(color);
        g.drawString(text, x, y, anchor);
    }

    /** Draws text wrapped into the box, placed in it by the Graphics anchor. */
    public void drawText(Graphics g, String text, int x, int y, int w, int h, int anchor) {
        char[] chars = text.toCharArray();
        drawText(g, chars, x, y, w, h, anchor, wrapLines(chars, w));
    }

    public void drawText(Graphics g, char[] text, int x, int y, int w, int h, int anchor, short[][] lines) {
        int height = lines.length * (fontHeight + lineSpacing) - lineSpacing;
        if ((anchor & Graphics.VCENTER) != 0) {
            y += (h - height) / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y += h - height;
        }
        drawLines(g, text, lines, x, y, w, anchor, 0, lines.length);
    }

    /** Draws lineCount lines from firstLine on, one below the other from y. */
    public void drawLines(Graphics g, char[] text, short[][] lines, int x, int y, int w, int anchor, int firstLine, int lineCount) {
        g.setFont(font);
        g.setColor(color);
        int last = Math.min(lines.length, firstLine + lineCount);
        for (int i = Math.max(firstLine, 0); i < last; i++, y += fontHeight + lineSpacing) {
            int lineX = x;
            if ((anchor & Graphics.HCENTER) != 0) {
                lineX += (w - lines[i][2]) / 2;
            } else if ((anchor & Graphics.RIGHT) != 0) {
                lineX += w - lines[i][2];
            }
            g.drawChars(text, lines[i][0], lines[i][1], lineX, y, Graphics.TOP | Graphics.LEFT);
        }
    }
}
