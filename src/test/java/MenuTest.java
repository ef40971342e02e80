/*
 * Opens the menu once from the title, then in name order wraps over its entries, enters and leaves
 * each screen, and ends the MIDlet from the menu.
 */
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The menu without the promo: up and down wrap over its four entries, fire enters each screen,
 * and the right soft key ends the MIDlet.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.startOnTitle();
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForState(12);
    }

    @Test
    public void test1UpAndDownWrapOverTheFourEntries() throws Exception {
        // The entries are numbered 0, 1, 2 and 4, with no 3, so up from 0 wraps to 4 and up from 4
        // skips to 2.
        assertEquals(0, InvaderGame.mainMenuIndex);
        Phone.press(Phone.UP);
        assertEquals(4, InvaderGame.mainMenuIndex);
        Phone.press(Phone.UP);
        assertEquals(2, InvaderGame.mainMenuIndex);
        Phone.press(Phone.DOWN);
        assertEquals(4, InvaderGame.mainMenuIndex);
        Phone.press(Phone.DOWN);
        assertEquals(0, InvaderGame.mainMenuIndex);
    }

    @Test
    public void test2FireEntersEachScreen() throws Exception {
        // Entry 0 opens options, state 10, left with the right soft key; 1 opens help and 2 the
        // language menu, both left with fire; 4 goes to the title, state 3.
        enter(0, 10);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForState(12);
        enter(1, 4);
        Phone.press(Phone.FIRE);
        Phone.waitForState(12);
        enter(2, 2);
        Phone.press(Phone.FIRE);
        Phone.waitForState(12);
        enter(4, 3);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForState(12);
    }

    @Test
    public void test3RightSoftKeyEndsTheMidlet() throws Exception {
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForEnd();
    }

    private static void enter(int entry, int state) throws Exception {
        // Steps down until the wanted entry is selected, which only ends for an entry the menu
        // has.
        while (InvaderGame.mainMenuIndex != entry) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
        Phone.waitForState(state);
    }
}
