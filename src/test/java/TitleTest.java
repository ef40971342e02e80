import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The title's soft keys: the right one opens the menu, the left one ends the MIDlet.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.startOnTitle();
    }

    @Test
    public void test1RightSoftKeyOpensTheMenu() throws Exception {
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForState(12);
        // The menu's last entry leads back to the title
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        Phone.waitForState(3);
    }

    @Test
    public void test2LeftSoftKeyEndsTheMidlet() throws Exception {
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForEnd();
        assertEquals(8, MainCanvas.state);
    }
}
