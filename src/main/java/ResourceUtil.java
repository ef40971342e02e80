import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Drawing, image, font and record helpers shared by MainCanvas and InvaderGame. MainCanvas builds
 * the one instance and keeps it in resourceUtil; every member is static.
 */
public final class ResourceUtil {
    private static Canvas canvas;

    public ResourceUtil(Canvas owner) {
        canvas = owner;
    }

    /**
     * Returns null when the image is missing or cannot be decoded. Callers test for null.
     */
    public static Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (Exception e) {
            return null;
        }
    }

    public static void setColor(Graphics graphics, int rgb) {
        graphics.setColor(rgb);
    }

    public static void setColor(Graphics graphics, int red, int green, int blue) {
        graphics.setColor(red, green, blue);
    }

    public static void fillArea(Graphics graphics, int x, int y, int width, int height) {
        graphics.fillRect(x, y, width, height);
    }

    public static void drawString(Graphics graphics, String text, int x, int y, int anchor) {
        graphics.drawString(text, x, y, anchor);
    }

    public static void setFont(Graphics graphics, Font font) {
        graphics.setFont(font);
    }

    public static Font currentFont(Graphics graphics) {
        return graphics.getFont();
    }

    public static int fontHeight(Font font) {
        return font.getHeight();
    }

    public static Font getFont(int face, int style, int size) {
        return Font.getFont(face, style, size);
    }

    /**
     * Measures one character so the font's metrics are ready before the first frame needs them.
     */
    public static void prepareFont(Font font, char character) {
        font.charWidth(character);
    }

    /**
     * Mode 0 draws with the top left corner at x, y. Mode 1 centres the picture across the
     * screen's width and ignores x; y is still its top.
     */
    public static void drawImage(Graphics graphics, Image image, int x, int y, int mode) {
        if (mode == 1) {
            x = (canvas.getWidth() - image.getWidth()) / 2;
        }
        graphics.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Each name is a record store holding one record. Returns null when there is none.
     */
    public static byte[] loadBytes(String name) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(name, false);
            if (store.getNumRecords() == 0) {
                return null;
            }
            return store.getRecord(1);
        } catch (Exception e) {
            return null;
        } finally {
            close(store);
        }
    }

    /**
     * Replaces the one record of the store. A failure is thrown on as a RuntimeException.
     */
    public static void saveBytes(String name, byte[] data) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(name, true);
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        } finally {
            close(store);
        }
    }

    private static void close(RecordStore store) {
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (Exception e) {
                // Nothing is left to undo
            }
        }
    }

    /**
     * Reads the app property name + suffix as a number. Returns the default when it is missing or
     * not a number.
     */
    public static int getInt(String name, int defaultValue, String suffix) {
        try {
            return Integer.parseInt(MainCanvas.midlet.property(name + suffix).trim());
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * App property values cannot hold every character, so they come escaped: \n is a line break,
     * \\uXXXX a character by its hexadecimal code, and a backslash before any other character
     * keeps that character. Null stays null.
     */
    public static String unescape(String text) {
        if (text == null) {
            return null;
        }
        StringBuffer result = new StringBuffer(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\\' && i + 1 < text.length()) {
                c = text.charAt(++i);
                if (c == 'n') {
                    c = '\n';
                } else if (c == 'u' && i + 4 < text.length()) {
                    c = (char) Integer.parseInt(text.substring(i + 1, i + 5), 16);
                    i += 4;
                }
            }
            result.append(c);
        }
        return result.toString();
    }
}
