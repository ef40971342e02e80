/*
 * Enters the menu's first entry, the options, then runs in name order so each method builds on the
 * last: settings are changed and confirmed, a game is started, and a second run from the same home
 * reads them back.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The options: right and left change sound and vibration, confirm saves them and returns to the
 * menu, the music stays off, and a restart keeps them.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OptionsTest {
    private static File home;

    @BeforeClass
    public static void start() throws Exception {
        home = Phone.startOnTitle();
        Phone.press(Phone.RIGHT_SOFT);
        Phone.press(Phone.FIRE);
        Phone.waitForState(10);
    }

    @Test
    public void test1RightAndLeftChangeTheSettingsAndConfirmSavesThem() throws Exception {
        Phone.press(Phone.RIGHT);
        assertEquals(1, InvaderGame.soundSetting);
        Phone.press(Phone.LEFT);
        assertEquals(0, InvaderGame.soundSetting);
        Phone.press(Phone.LEFT);
        // Sound takes two values and wraps, so left from 0 comes back to 1.
        assertEquals(1, InvaderGame.soundSetting);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.RIGHT);
        assertEquals(1, InvaderGame.vibrationSetting);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForState(12);
        // Confirming copies the sound setting to soundInit and saves both settings as the last two
        // bytes of the Cfg record, here both 1.
        assertEquals(1, InvaderGame.soundInit);
        assertArrayEquals(new byte[] {1, 0, 0, 0, 0, 1, 1}, ResourceUtil.loadBytes("Cfg"));
    }

    @Test
    public void test2AGameStartsWithoutMusicWhenSoundIsOff() throws Exception {
        // Up from entry 0 wraps to entry 4, which leads to the title, state 3.
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        Phone.waitForState(3);
        Phone.startGame();
        assertEquals(0, InvaderGame.musicPlaying);
    }

    @Test
    public void test3ARestartKeepsTheSettings() throws Exception {
        String[] restarted = Restart.run(home);
        // Items 2 and 3 of the restart's report are the sound and vibration settings.
        assertEquals("1", restarted[2]);
        assertEquals("1", restarted[3]);
    }
}
