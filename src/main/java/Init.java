import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * The MIDlet and the program's start. It builds the one MainCanvas, which runs the game on its
 * own thread and calls back here for the app properties, the URL and the end.
 */
public final class Init extends MIDlet {
    private MainCanvas canvas;

    protected void startApp() {
        if (canvas == null) {
            canvas = new MainCanvas(this, Display.getDisplay(this));
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    public String property(String name) {
        return getAppProperty(name);
    }

    /**
     * Hands the URL to the phone. Throws when the phone cannot handle it.
     */
    public void openUrl(String url) throws ConnectionNotFoundException {
        platformRequest(url);
    }

    public void quit(boolean unconditional) {
        destroyApp(unconditional);
        notifyDestroyed();
    }
}
