import java.io.File;
import java.io.FileOutputStream;

import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;

/**
 * Starts Init in MicroEmulator with no display, as the README's headless command does, and
 * presses the phone's keys on the game's canvas. The record stores are files under a home
 * folder of the test's own, so a second start in another JVM finds what the first one saved.
 */
final class Phone {
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = -5;
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;

    private Phone() {
    }

    static File newHome() throws Exception {
        File home = File.createTempFile("phone", "");
        home.delete();
        home.mkdirs();
        return home;
    }

    /**
     * Starts Init with the given app properties ("name: value" lines, none when empty) and
     * waits until loading has finished.
     */
    static void start(File home, String... properties) throws Exception {
        System.setProperty("user.home", home.getPath());
        File jad = new File(home, "test.jad");
        FileOutputStream out = new FileOutputStream(jad);
        for (int i = 0; i < properties.length; i++) {
            out.write((properties[i] + "\n").getBytes("UTF-8"));
        }
        out.close();
        Headless.main(new String[] {"--rms", "file", "--appclassloader", "system", "Init", "--propertiesjad", jad.getPath()});
        waitFor("loading ends", new Condition() {
            public boolean holds() {
                return MainCanvas.state != 0;
            }
        });
    }

    static MainCanvas canvas() {
        return (MainCanvas) Display.getDisplay(MainCanvas.midlet).getCurrent();
    }

    /**
     * Presses and releases the key, then waits until the game thread has handled it.
     */
    static void press(int key) throws Exception {
        canvas().keyPressed(key);
        canvas().keyReleased(key);
        frames(3);
    }

    static void frames(int count) throws Exception {
        Thread.sleep(count * 50L);
    }

    static void waitFor(String what, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 20000L;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting until " + what);
            }
            Thread.sleep(20L);
        }
    }

    interface Condition {
        boolean holds();
    }
}
