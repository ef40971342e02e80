import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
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

    /**
     * Starts on a new home, takes the first language and waits for the title.
     */
    static File startOnTitle(String... properties) throws Exception {
        File home = newHome();
        start(home, properties);
        press(FIRE);
        waitForState(3);
        return home;
    }

    /**
     * Starts a game from the title and waits until the invaders have started to move, when the
     * cannon can move and fire.
     */
    static void startGame() throws Exception {
        press(FIRE);
        waitForState(5);
        waitFor("the formation is active", new Condition() {
            public boolean holds() {
                return number(InvaderGame.class, "formationActive") == 1;
            }
        });
    }

    /**
     * Fires with the key until a shot has hit an invader and the hi-score shows the points.
     */
    static void shootUntilAHit(int key) throws Exception {
        long end = System.currentTimeMillis() + 20000L;
        while (InvaderGame.hiScore <= InvaderGame.bestHiScore) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no shot hit an invader");
            }
            press(key);
        }
    }

    static MainCanvas canvas() {
        return (MainCanvas) Display.getDisplay(MainCanvas.midlet).getCurrent();
    }

    /**
     * Presses and releases the key, then waits until the game thread has taken it and drawn the
     * next frames. The game keeps only the last key pressed between two frames.
     */
    static void press(int key) throws Exception {
        canvas().keyPressed(key);
        canvas().keyReleased(key);
        waitFor("the key is taken", new Condition() {
            public boolean holds() {
                return number(MainCanvas.class, "pendingKey") == 0;
            }
        });
        frames(3);
    }

    static void frames(int count) throws Exception {
        Thread.sleep(count * 50L);
    }

    /**
     * Waits until the game's thread has ended and the emulator has taken the MIDlet off.
     */
    static void waitForEnd() throws Exception {
        MainCanvas.gameThread.join(20000L);
        waitFor("the MIDlet ends", new Condition() {
            public boolean holds() {
                return MIDletBridge.getCurrentMIDlet() != MainCanvas.midlet;
            }
        });
    }

    static void waitForState(final int state) throws Exception {
        waitFor("state " + state, new Condition() {
            public boolean holds() {
                return MainCanvas.state == state;
            }
        });
    }

    /**
     * Reads a static field of the game, private ones too.
     */
    static Object peek(Class type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    /**
     * Reads a numeric static field of the game, private ones too.
     */
    static int number(Class type, String name) {
        try {
            return ((Number) peek(type, name)).intValue();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static void poke(Class type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /**
     * Calls a static method of the game, private ones too, by its name.
     */
    static Object call(Class type, String name, Object... arguments) throws Exception {
        Method[] methods = type.getDeclaredMethods();
        for (int i = 0; i < methods.length; i++) {
            if (methods[i].getName().equals(name) && methods[i].getParameterTypes().length == arguments.length) {
                methods[i].setAccessible(true);
                return methods[i].invoke(null, arguments);
            }
        }
        throw new NoSuchMethodException(name);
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
