import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * The monochrome setting: the game loads without its colour pictures, and the help pages draw
 * without theirs.
 */
public class MonochromeTest {
    @Test
    public void loadsAndDrawsTheHelpPagesWithoutPictures() throws Exception {
        InvaderGame.monoInit = 1;
        Phone.startOnTitle();
        // Loading went on to lay out the demo wave and its ground
        assertEquals(-1, ((byte[]) Phone.peek(InvaderGame.class, "groundBits"))[0]);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitForState(4);
        // Held still, so the pages are drawn here alone
        MainCanvas.busy = true;
        for (int page = 1; page <= 6; page++) {
            Phone.poke(InvaderGame.class, "currentPage", new Integer(page));
            Phone.poke(InvaderGame.class, "redrawFlag", new Byte((byte) 1));
            Phone.call(InvaderGame.class, "paintHelpPage", Image.createImage(176, 220).getGraphics());
            assertEquals(0, Phone.number(InvaderGame.class, "redrawFlag"));
        }
    }
}
