import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A box of text that wraps its words to the box's width in the font it is painted with, shows
 * the lines that fit from the current one down, and scrolls a line at a time.
 */
public final class TextBox2 {
    private String text = "";
    private int left;
    private int top;
    private int right;
    private int bottom;
    private int firstLine;
    private final Vector lines = new Vector();
    private int visibleLines;
    private Font wrappedFont;

    public void clear() {
        setText(null);
    }

    /**
     * Null is no text. Starts again from the first line.
     */
    public void setText(String newText) {
        text = newText == null ? "" : newText;
        wrappedFont = null;
        firstLine = 0;
    }

    /**
     * The box's edges: left, top, right and bottom. Mode 0, the only layout, starts each line at
     * the left edge.
     */
    public void setBounds(int boxLeft, int boxTop, int boxRight, int boxBottom, int mode) {
        left = boxLeft;
        top = boxTop;
        right = boxRight;
        bottom = boxBottom;
        wrappedFont = null;
    }

    /**
     * Draws the visible lines in the graphics' font and colour. With clip, nothing is drawn
     * outside the box; with wrap, lines break between words to fit the width, otherwise only at
     * line breaks.
     */
    public void paint(Graphics graphics, boolean clip, boolean wrap) {
        Font font = graphics.getFont();
        if (font != wrappedFont) {
            layout(font, wrap);
        }
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        if (clip) {
            graphics.clipRect(left, top, right - left, bottom - top);
        }
        for (int i = firstLine; i < lines.size() && i < firstLine + visibleLines; i++) {
            graphics.drawString((String) lines.elementAt(i), left, top + (i - firstLine) * font.getHeight(), Graphics.TOP | Graphics.LEFT);
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * True once the last line is in view.
     */
    public boolean atEnd() {
        return firstLine + visibleLines >= lines.size();
    }

    public void rewind() {
        firstLine = 0;
    }

    public void scroll(int count) {
        firstLine += count;
    }

    private void layout(Font font, boolean wrap) {
        lines.removeAllElements();
        int start = 0;
        while (start <= text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            String line = "";
            int wordStart = start;
            while (wordStart < end) {
                int wordEnd = text.indexOf(' ', wordStart);
                if (wordEnd < 0 || wordEnd > end) {
                    wordEnd = end;
                }
                String word = text.substring(wordStart, wordEnd);
                String joined = line.length() == 0 ? word : line + " " + word;
                if (wrap && line.length() > 0 && font.stringWidth(joined) > right - left) {
                    lines.addElement(line);
                    line = word;
                } else {
                    line = joined;
                }
                wordStart = wordEnd + 1;
            }
            lines.addElement(line);
            start = end + 1;
        }
        visibleLines = (bottom - top) / font.getHeight();
        wrappedFont = font;
    }
}
