/*
 * Every method shares one phone started from a fresh home, so each picks up where the one before
 * left the game; the choice is checked in memory, in the saved Cfg record, and in a second run
 * from the same home.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The first start, the language menu, the saved choice across a restart, and the menu's language
 * entry. The methods run in name order on one phone.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LanguageTest {
    private static File home;

    @BeforeClass
    public static void start() throws Exception {
        home = Phone.newHome();
        Phone.start(home);
    }

    @Test
    public void test1FirstStartEndsOnTheLanguageMenuWithTextsLoaded() throws Exception {
        // State 2 is the language menu; no language is chosen yet, but labels already read
        // English, since the first language's texts are loaded on construction.
        assertEquals(2, MainCanvas.state);
        assertNull(Strings.currentLanguage());
        assertEquals("EXIT", MainCanvas.exitLabel);
    }

    @Test
    public void test2DownAndFireChooseTheSecondLanguageAndSaveIt() throws Exception {
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitForState(3);
        assertEquals(1, MainCanvas.languageIndex);
        assertEquals("ESPAÑOL", Strings.currentLanguage());
        assertEquals("SALIR", MainCanvas.exitLabel);
        assertEquals("MENÚ", MainCanvas.menuLabel);
        // Byte 4 of the Cfg record holds the chosen language index, here 1; the last method checks
        // it goes back to 0.
        assertArrayEquals(new byte[] {1, 0, 0, 0, 1, 0, 0}, ResourceUtil.loadBytes("Cfg"));
    }

    @Test
    public void test3ARestartComesUpOnTheTitleInTheSavedLanguage() throws Exception {
        // A second run from the same home reports state 3, the title, so a saved choice skips the
        // language menu.
        String[] restarted = Restart.run(home);
        assertEquals("3", restarted[0]);
        assertEquals("ESPAÑOL", restarted[1]);
    }

    @Test
    public void test4TheMenusLanguageEntryChangesItAgain() throws Exception {
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForState(12);
        // Two downs from entry 0 reach entry 2, the language menu, where up from the second
        // language picks the first.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitForState(2);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        Phone.waitForState(12);
        assertEquals("ENGLISH", Strings.currentLanguage());
        assertEquals("EXIT", MainCanvas.exitLabel);
        assertEquals(0, ResourceUtil.loadBytes("Cfg")[4]);
    }
}
