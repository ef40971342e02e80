import javax.microedition.lcdui.Canvas;

/**
 * Sorts key codes into the game's keys and keeps the held ones. MainCanvas builds the one
 * instance and feeds it every press and release; every member is static.
 */
public final class KeyInput {
    /**
     * Held keys: bit 4 is left, bit 8 is right and bit 0x80 is the right soft key.
     */
    public static int keyStates;

    public KeyInput(Canvas canvas) {
        keyStates = 0;
    }

    public static void pressed(int code) {
        keyStates |= bit(code);
    }

    public static void released(int code) {
        keyStates &= ~bit(code);
    }

    private static int bit(int code) {
        if (isLeft(code)) {
            return 4;
        }
        if (isRight(code)) {
            return 8;
        }
        if (isRightSoftKey(code)) {
            return 0x80;
        }
        return 0;
    }

    public static boolean isUp(int code) {
        return code == -1 || code == Canvas.KEY_NUM2;
    }

    public static boolean isDown(int code) {
        return code == -2 || code == Canvas.KEY_NUM8;
    }

    public static boolean isLeft(int code) {
        return code == -3 || code == Canvas.KEY_NUM4;
    }

    public static boolean isRight(int code) {
        return code == -4 || code == Canvas.KEY_NUM6;
    }

    /**
     * 16 is what MainCanvas feeds for its start command.
     */
    public static boolean isFire(int code) {
        return code == -5 || code == Canvas.KEY_NUM5 || code == 16;
    }

    public static boolean isSelect(int code) {
        return code == -5;
    }

    /**
     * 131072 is what MainCanvas feeds for its title command on the title screen.
     */
    public static boolean isLeftSoftKey(int code) {
        return code == -6 || code == 131072;
    }

    /**
     * 262144 (return, on the pause screen) and 8 (back, on the options screen) are what
     * MainCanvas feeds for those commands, which act as the right soft key there.
     */
    public static boolean isRightSoftKey(int code) {
        return code == -7 || code == 262144 || code == 8;
    }

    /**
     * Every screen draws its own soft key labels, so the soft keys come to keyPressed and no
     * Commands are added.
     */
    public static boolean hidesCommands() {
        return true;
    }

    /**
     * During play the left soft key has no label of its own: it fires.
     */
    public static boolean remapsLeftSoftKey() {
        return true;
    }

    public static int remappedKey() {
        return -5;
    }
}
