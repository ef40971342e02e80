import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One picture cut from a sheet of equal frames, read left to right and top to bottom. A frame
 * sequence, when set, maps the frame numbers that setFrame and nextFrame use onto sheet frames.
 */
public final class Sprite {
    public short x;
    public short y;
    public int width;
    public int height;
    /**
     * The frame last set, so a caller can paint the sprite again in its current frame.
     */
    public int frame;
    /**
     * The frame sequence, or null for the sheet's frames in order.
     */
    public short[] sequence;
    private Image image;
    private int hitX;
    private int hitY;
    private int hitWidth;
    private int hitHeight;

    public Sprite(Image sheet, int frameWidth, int frameHeight) {
        setImage(sheet, frameWidth, frameHeight);
        setHitBox(0, 0, frameWidth, frameHeight);
    }

    /**
     * Swaps the sheet for another with the same frame layout; the frame stays.
     */
    public void setImage(Image sheet, int frameWidth, int frameHeight) {
        image = sheet;
        width = frameWidth;
        height = frameHeight;
    }

    public void setPosition(int newX, int newY) {
        x = (short) newX;
        y = (short) newY;
    }

    public void setFrame(int newFrame) {
        frame = newFrame;
    }

    /**
     * Steps to the next frame of the sequence, or of the sheet, and wraps to the first.
     */
    public void nextFrame() {
        int count = sequence != null ? sequence.length : frameCount();
        frame = (frame + 1) % count;
    }

    /**
     * Sets the sequence and goes back to its first frame.
     */
    public void setSequence(int[] newSequence) {
        short[] frames = null;
        if (newSequence != null) {
            frames = new short[newSequence.length];
            for (int i = 0; i < newSequence.length; i++) {
                frames[i] = (short) newSequence[i];
            }
        }
        setSequence(frames);
    }

    public void setSequence(short[] newSequence) {
        sequence = newSequence;
        frame = 0;
    }

    /**
     * The box that collidesWith tests, relative to the sprite's position.
     */
    public void setHitBox(int boxX, int boxY, int boxWidth, int boxHeight) {
        hitX = boxX;
        hitY = boxY;
        hitWidth = boxWidth;
        hitHeight = boxHeight;
    }

    public boolean collidesWith(Sprite other) {
        int left = x + hitX;
        int top = y + hitY;
        int otherLeft = other.x + other.hitX;
        int otherTop = other.y + other.hitY;
        return left < otherLeft + other.hitWidth && otherLeft < left + hitWidth && top < otherTop + other.hitHeight && otherTop < top + hitHeight;
    }

    /**
     * Draws the current frame at x, y. A frame past the sheet's last one draws nothing.
     */
    public void paint(Graphics graphics) {
        int sheetFrame = sequence != null ? sequence[frame] : frame;
        if (sheetFrame < 0 || sheetFrame >= frameCount()) {
            return;
        }
        int columns = image.getWidth() / width;
        graphics.drawRegion(image, sheetFrame % columns * width, sheetFrame / columns * height, width, height,
                javax.microedition.lcdui.game.Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
    }

    private int frameCount() {
        return image.getWidth() / width * (image.getHeight() / height);
    }
}
