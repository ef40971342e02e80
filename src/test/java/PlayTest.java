/*
 * Drives one running game through a whole round, one test per step, and JUnit runs the tests in
 * name order so each starts where the previous one left the game. Keys reach the canvas through
 * Phone, while private fields of InvaderGame are read and set by reflection to steer what play
 * alone would leave to chance, such as where a bomb falls or when the cannon dies. The home folder
 * made at the start is shared with test 6, whose second JVM reads the record stores saved there.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

/**
 * A game from the title to game over: music, moving, shooting and scoring, a bomb killing the
 * cannon with a vibration, the hi-score saved and kept across a restart.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
    /**
     * Home folder of this game's record stores; test 6 starts the second JVM on it.
     */
    private static File home;

    @BeforeClass
    public static void start() throws Exception {
        home = Phone.startOnTitle();
    }

    @Test
    public void test1FireOnTheTitleStartsAGameWithMusic() throws Exception {
        Phone.startGame();
        assertEquals(5, MainCanvas.state);
        assertEquals(1, InvaderGame.musicPlaying);
        // No bomb may kill the cannon until test 4 drops one on it.
        Phone.poke(InvaderGame.class, "cheatActivated", new Byte((byte) 1));
    }

    @Test
    public void test2LeftAndRightMoveTheCannon() throws Exception {
        int start = Phone.number(InvaderGame.class, "cannonX");
        // The key is held down for ten frames instead of going through Phone.press, which releases
        // it at once, so the cannon has frames in which to move.
        Phone.canvas().keyPressed(Phone.RIGHT);
        Phone.frames(10);
        Phone.canvas().keyReleased(Phone.RIGHT);
        int right = Phone.number(InvaderGame.class, "cannonX");
        assertTrue(right > start);
        Phone.canvas().keyPressed(Phone.LEFT);
        Phone.frames(10);
        Phone.canvas().keyReleased(Phone.LEFT);
        assertTrue(Phone.number(InvaderGame.class, "cannonX") < right);
    }

    @Test
    public void test3FireShootsAndAHitScores() throws Exception {
        // The left soft key fires during play, as the fire key does
        Phone.shootUntilAHit(Phone.LEFT_SOFT);
        // Invader points are all multiples of ten, so a score made only of hits ends in zero.
        assertEquals(0, InvaderGame.hiScore % 10);
    }

    @Test
    public void test4ABombOnTheCannonKillsItAndVibrates() throws Exception {
        // The emulator's device is wrapped in a proxy that records the first argument of each
        // vibrate call and forwards every call to the real device.
        final Device device = DeviceFactory.getDevice();
        final List<Object> vibrations = new ArrayList<Object>();
        DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(), new Class[] {Device.class}, new InvocationHandler() {
            public Object invoke(Object proxy, Method method, Object[] arguments) throws Throwable {
                if (method.getName().equals("vibrate")) {
                    vibrations.add(arguments[0]);
                }
                try {
                    return method.invoke(device, arguments);
                } catch (InvocationTargetException e) {
                    // The device's own exception is rethrown rather than the reflection wrapper,
                    // so callers see what the device threw.
                    throw e.getCause();
                }
            }
        }));
        // Clearing the flag set in test 1 lets the bomb planted below kill the cannon.
        Phone.poke(InvaderGame.class, "cheatActivated", new Byte((byte) 0));
        int[] shots = (int[]) Phone.peek(InvaderGame.class, "shots");
        // A bomb is planted in the first six-int shot slot, 10 right of and 7 above the cannon's
        // position, so it falls onto the cannon.
        shots[1] = Phone.number(InvaderGame.class, "cannonX") + 10;
        shots[2] = Phone.number(InvaderGame.class, "cannonY") - 7;
        shots[3] = -1;
        shots[4] = 30;
        shots[5] = 0;
        // Slot 0 is -1 once a shot is spent, and writing it after the other fields means the game
        // thread, which runs alongside, finds them already set when it takes the shot up.
        shots[0] = 0;
        Phone.waitFor("the cannon dies", new Phone.Condition() {
            public boolean holds() {
                return InvaderGame.cannonDead == 1;
            }
        });
        // Exactly one vibration, with 500 as its argument.
        assertEquals(1, vibrations.size());
        assertEquals(new Integer(500), vibrations.get(0));
    }

    @Test
    public void test5GameOverSavesTheHigherScore() throws Exception {
        loseAllLives();
        Phone.waitFor("the hi-score is saved", new Phone.Condition() {
            public boolean holds() {
                return ResourceUtil.loadBytes("highscore") != null;
            }
        });
        // The record expected: a byte 1 followed by the hi-score as a four-byte big-endian int, as
        // DataOutputStream writes it.
        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(expected);
        data.writeByte(1);
        data.writeInt(InvaderGame.hiScore);
        assertArrayEquals(expected.toByteArray(), ResourceUtil.loadBytes("highscore"));
        // Once the record is saved, the best hi-score has been raised to the new one.
        assertEquals(InvaderGame.hiScore, InvaderGame.bestHiScore);
    }

    @Test
    public void test6ARestartKeepsTheHiScore() throws Exception {
        // Field 4 of the restart's line is its hi-score, which the second JVM can only have read
        // from the record saved in test 5.
        assertEquals(String.valueOf(InvaderGame.hiScore), Restart.run(home)[4]);
    }

    @Test
    public void test7AfterGameOverTheRightSoftKeyRetriesAndTheLeftOneLeaves() throws Exception {
        // After game over the right soft key starts a new game, which clears gameOverPending.
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor("a new game", new Phone.Condition() {
            public boolean holds() {
                return InvaderGame.gameOverPending == 0;
            }
        });
        assertEquals(5, MainCanvas.state);
        loseAllLives();
        // A second game over, then the left soft key goes back to the title.
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForState(3);
    }

    /**
     * Each life is lost the way test 4 lost one.
     */
    private static void loseAllLives() throws Exception {
        Phone.waitFor("game over", new Phone.Condition() {
            public boolean holds() {
                if (InvaderGame.gameOverPending == 1) {
                    return true;
                }
                // cannonDead is set again each time the game brings it back to 0, so every new
                // life dies at once until the lives run out and game over is pending.
                if (InvaderGame.cannonDead == 0) {
                    InvaderGame.cannonDead = 1;
                }
                return false;
            }
        });
    }
}
