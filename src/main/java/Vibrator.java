import javax.microedition.lcdui.Display;

/**
 * Shakes the phone through its Display. MainCanvas builds the one instance; every member is
 * static. It is on until setEnabled(false).
 */
public final class Vibrator {
    private static Display display;
    private static boolean enabled = true;

    public Vibrator(Display phoneDisplay) {
        display = phoneDisplay;
    }

    public static void setEnabled(boolean on) {
        enabled = on;
    }

    public static void vibrate(int milliseconds) {
        if (enabled && display != null) {
            display.vibrate(milliseconds);
        }
    }
}
