/*
 * Goes from the title into the menu, moves down to its second entry and opens help, then checks
 * the page number after each arrow key and leaves with fire.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Help: paging forward and back wraps over the eight pages, and fire returns to the menu.
 */
public class HelpTest {
    @Test
    public void pagingWrapsAndFireReturnsToTheMenu() throws Exception {
        Phone.startOnTitle();
        Phone.press(Phone.RIGHT_SOFT);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitForState(4);
        Phone.frames(2);
        assertEquals(1, Phone.number(InvaderGame.class, "currentPage"));
        Phone.press(Phone.LEFT);
        // Left from page 1 wraps round to the last page, 8, and right from 8 wraps back to 1.
        assertEquals(8, Phone.number(InvaderGame.class, "currentPage"));
        Phone.press(Phone.RIGHT);
        assertEquals(1, Phone.number(InvaderGame.class, "currentPage"));
        Phone.press(Phone.UP);
        // Up pages forward like right, and down pages back like left.
        assertEquals(2, Phone.number(InvaderGame.class, "currentPage"));
        Phone.press(Phone.DOWN);
        assertEquals(1, Phone.number(InvaderGame.class, "currentPage"));
        Phone.press(Phone.FIRE);
        Phone.waitForState(12);
    }
}
