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
    public int baseFrame;
    /**
     * The frame sequence, or null for the sheet's frames in order.
     */
    public short[] palette;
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

    public void setFrame(int frame) {
        baseFrame = frame;
    }

    /**
     * Steps to the next frame of the sequence, or of the sheet, and wraps to the first.
     */
    public void nextFrame() {
        int count = palette != null ? palette.length : frameCount();
        baseFrame = (baseFrame + 1) % count;
    }

    /**
     * Sets the sequence and goes back to its first frame. setPalette sets the same sequence.
     */
    public void setSequence(int[] sequence) {
        short[] frames = null;
        if (sequence != null) {
            frames = new short[sequence.length];
            for (int i = 0; i < sequence.length; i++) {
                frames[i] = (short) sequence[i];
            }
        }
        setPalette(frames);
    }

    public void setPalette(short[] sequence) {
        palette = sequence;
        baseFrame = 0;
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
        int frame = palette != null ? palette[baseFrame] : baseFrame;
        if (frame < 0 || frame >= frameCount()) {
            return;
        }
        int columns = image.getWidth() / width;
        // Transform 0 is Sprite.TRANS_NONE.
        graphics.drawRegion(image, frame % columns * width, frame / columns * height, width, height, 0, x, y, Graphics.TOP | Graphics.LEFT);
    }

    private int frameCount() {
        return image.getWidth() / width * (image.getHeight() / height);
    }
}
