/*
 * Runs the promotion screen on a game started with the three gmg properties, reached from the menu
 * that the right soft key opens on the title. The tests run in name order: test 1 leaves the menu
 * showing, and test 2 needs it there to enter the screen again. Texts of the messages the emulator
 * shows are gathered so test 2 can find the URL among them.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/**
 * The more-games screen, enabled by the JAD's gmg-* properties: it is the menu's fourth entry,
 * "no" returns to the menu, "yes" hands the URL to the phone and ends the MIDlet.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PromoTest {
    private static final List<String> messages = new ArrayList<String>();

    @BeforeClass
    public static void start() throws Exception {
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable throwable) {
                messages.add(text);
            }
        });
        Phone.startOnTitle("gmg-enabled: true", "gmg-url: http://localhost/more", "gmg-text: true");
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForState(12);
    }

    @Test
    public void test1TheEntryShowsItAndNoReturnsToTheMenu() throws Exception {
        enterPromo();
        assertEquals(Strings.lookup("gmt"), Phone.peek(MainCanvas.class, "promoText"));
        // The screen opens on choice 1; DOWN moves to 2, and FIRE on 2 goes back to the menu.
        assertEquals(1, MainCanvas.promoSelection);
        Phone.press(Phone.DOWN);
        assertEquals(2, MainCanvas.promoSelection);
        Phone.press(Phone.FIRE);
        Phone.waitForState(12);
    }

    @Test
    public void test2YesOpensTheUrlAndEnds() throws Exception {
        enterPromo();
        Phone.press(Phone.FIRE);
        Phone.waitForEnd();
        Phone.waitFor("the URL reaches the phone", new Phone.Condition() {
            public boolean holds() {
                return messages.size() > 0;
            }
        });
        assertTrue(messages.toString().indexOf("http://localhost/more") >= 0);
    }

    private static void enterPromo() throws Exception {
        // mainMenuIndex counts from 0, so 3 is the menu's fourth entry.
        while (InvaderGame.mainMenuIndex != 3) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
        Phone.waitForState(46);
    }
}
