/*
 * Checks single rules of the game by calling its private static methods through Phone.call and
 * setting the fields they read through Phone.poke, next to direct calls on KeyInput, Strings,
 * ResourceUtil, Sprite, TextBox2 and FormItem. The tests share the one game started once and its
 * static state, and some leave fields they changed, so tests set what they rely on first or
 * measure differences. Drawing methods get graphics, an off-screen 176 by 220 image.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.config.FormItem;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the jobs rest on, on a game that Init started and that is held still (its screen is
 * hidden), so its code can be called directly.
 */
public class RulesTest {
    /**
     * Text keys for which every language must give a non-empty text.
     */
    private static final String[] KEYS = {"back", "exit", "firestart", "firestartshort", "gma", "gmg", "gmt", "gtcf1", "gtcf2", "gtcl1", "gtcl2", "gtcl2s", "gtcr1",
        "gtcr2", "gtcr2s", "gtg", "gthh", "gthi", "gtl", "gtn", "gtp", "gtr", "gts", "gtsd12", "gtspi2", "gtu", "lang", "menu", "no", "off", "on", "option", "pause",
        "retry", "return", "sound", "start", "title", "vibration", "w", "yes"};
    private static Graphics graphics;

    @BeforeClass
    public static void start() throws Exception {
        Phone.startOnTitle();
        Phone.press(Phone.FIRE);
        Phone.waitForState(5);
        // With the canvas hidden the game stops stepping itself, and the three frames give its
        // thread time to settle before the tests call the same code.
        Phone.canvas().hideNotify();
        Phone.frames(3);
        graphics = Image.createImage(176, 220).getGraphics();
    }

    @Test
    public void invadersScoreByTheirRow() throws Exception {
        int columns = Phone.number(InvaderGame.class, "columns");
        Sprite[] invaders = (Sprite[]) Phone.peek(InvaderGame.class, "invaders");
        Sprite shot = (Sprite) Phone.peek(InvaderGame.class, "cannonShotSprite");
        int[] points = {30, 20, 20, 10, 10};
        for (int row = 0; row < 5; row++) {
            // The invaders array holds its rows one after another, so row * columns is each row's
            // first invader; it and the shot are moved far right of the 176-wide screen, 40 apart
            // per row, where nothing else lies.
            invaders[row * columns].setPosition(1000 + row * 40, 500);
            shot.setPosition(1000 + row * 40, 500);
            int before = Phone.number(InvaderGame.class, "score");
            // A hit returns 1, adds the row's points (30 for the top row, 20 for the next two, 10
            // for the last two) and empties the invader's slot.
            assertEquals(new Byte((byte) 1), Phone.call(InvaderGame.class, "checkInvaderHit", graphics));
            assertEquals(points[row], Phone.number(InvaderGame.class, "score") - before);
            assertNull(invaders[row * columns]);
        }
    }

    @Test
    public void extraLivesComeUntilFourTimesTheExtraLifeScore() throws Exception {
        // With score 0, the next extra life at extraLifeScore and 3 lives, each call adds
        // extraLifeScore: scores E, 2E and 3E bring lives 4, 5 and 6, and 4E brings none.
        Phone.poke(InvaderGame.class, "score", new Integer(0));
        Phone.poke(InvaderGame.class, "nextExtraLife", new Integer(InvaderGame.extraLifeScore));
        Phone.poke(InvaderGame.class, "livesLeft", new Byte((byte) 3));
        int[] lives = {4, 5, 6, 6};
        for (int i = 0; i < lives.length; i++) {
            Phone.call(InvaderGame.class, "addScore", new Integer(InvaderGame.extraLifeScore), graphics);
            assertEquals(new Byte((byte) lives[i]), Phone.peek(InvaderGame.class, "livesLeft"));
        }
    }

    @Test
    public void scoreTextsArePaddedAndLargeScoresShortenToK() throws Exception {
        Phone.poke(InvaderGame.class, "score", new Integer(1500));
        Phone.call(InvaderGame.class, "formatScore");
        // The score text is seven characters: two spaces and the score in five digits.
        assertEquals("  01500", Phone.peek(InvaderGame.class, "scoreText").toString());
        Phone.poke(InvaderGame.class, "score", new Integer(123456));
        Phone.call(InvaderGame.class, "formatScore");
        // 123456 is over five digits, so it shows in thousands, 123, followed by K.
        assertEquals("  0123K", Phone.peek(InvaderGame.class, "scoreText").toString());
        // A new best shows in the hi-score text in the same K form
        Phone.poke(InvaderGame.class, "playLabel", new Byte((byte) 0));
        Phone.poke(InvaderGame.class, "lastScore", new Integer(-1));
        InvaderGame.hiScore = 42;
        Phone.call(InvaderGame.class, "formatHiScore");
        // The hi-score text has the five digits without the leading spaces.
        assertEquals("00042", Phone.peek(InvaderGame.class, "hiScoreText").toString());
        // With score 123456 above hi-score 42, updateStatus raises the hi-score to the score and
        // reformats its text.
        Phone.call(InvaderGame.class, "updateStatus", graphics);
        assertEquals(123456, InvaderGame.hiScore);
        assertEquals("0123K", Phone.peek(InvaderGame.class, "hiScoreText").toString());
    }

    @Test
    public void bombsCarveTheBunkersAndHoleTheGround() throws Exception {
        int left = Phone.number(InvaderGame.class, "bunkerStartX");
        int top = Phone.number(InvaderGame.class, "bunkerTop");
        // The bunkers' top-left corner and a point 5 left of it count as no hit; a point 22 in and
        // 16 down is hit once, and the same point hit again passes because the first hit carved it
        // out.
        assertEquals(new Byte((byte) 0), Phone.call(InvaderGame.class, "checkBombHitShield", new Integer(left), new Integer(top)));
        assertEquals(new Byte((byte) 0), Phone.call(InvaderGame.class, "checkBombHitShield", new Integer(left - 5), new Integer(top + 16)));
        assertEquals(new Byte((byte) 1), Phone.call(InvaderGame.class, "checkBombHitShield", new Integer(left + 22), new Integer(top + 16)));
        assertEquals(new Byte((byte) 0), Phone.call(InvaderGame.class, "checkBombHitShield", new Integer(left + 22), new Integer(top + 16)));
        // A bomb falling past the bunkers at x 160 clears ground column 161: byte 20, bit 6
        byte[] ground = (byte[]) Phone.peek(InvaderGame.class, "groundBits");
        int[] shots = (int[]) Phone.peek(InvaderGame.class, "shots");
        int baseline = Phone.number(InvaderGame.class, "baselineY");
        Phone.poke(InvaderGame.class, "formationActive", new Byte((byte) 1));
        // Ground byte 20 starts with all eight bits set.
        assertEquals(-1, ground[20]);
        int[] bomb = {0, 160, baseline - 7, -1, 30, 0};
        // A bomb 7 above the baseline at x 160, in the same six-int slot layout PlayTest plants on
        // the cannon.
        System.arraycopy(bomb, 0, shots, 0, 6);
        Object done = Phone.call(InvaderGame.class, "updateShots", graphics);
        // The bomb may take a second step to reach the ground, so the ground hit is accepted from
        // the first or the second call.
        if (!done.equals(new Byte((byte) 1))) {
            done = Phone.call(InvaderGame.class, "updateShots", graphics);
        }
        assertEquals(new Byte((byte) 1), done);
        assertEquals((byte) 0xBF, ground[20]);
        // A spent shot's slot 0 is -1.
        assertEquals(-1, shots[0]);
    }

    @Test
    public void keyCodesSortIntoTheGameKeys() {
        // Each direction takes both its negative key code and a number key; fire also takes '5'
        // and 16, while select takes only -5.
        assertTrue(KeyInput.isUp(-1) && KeyInput.isUp('2') && !KeyInput.isUp(-2));
        assertTrue(KeyInput.isDown(-2) && KeyInput.isDown('8'));
        assertTrue(KeyInput.isLeft(-3) && KeyInput.isLeft('4'));
        assertTrue(KeyInput.isRight(-4) && KeyInput.isRight('6'));
        assertTrue(KeyInput.isFire(-5) && KeyInput.isFire('5') && KeyInput.isFire(16) && !KeyInput.isFire(-6));
        assertTrue(KeyInput.isSelect(-5) && !KeyInput.isSelect('5'));
        assertTrue(KeyInput.isLeftSoftKey(-6) && KeyInput.isLeftSoftKey(131072) && !KeyInput.isLeftSoftKey(-7));
        assertTrue(KeyInput.isRightSoftKey(-7) && KeyInput.isRightSoftKey(262144) && KeyInput.isRightSoftKey(8) && !KeyInput.isRightSoftKey(-6));
        KeyInput.keyStates = 0;
        // Left and right held together: releasing '4', a left key, clears bit 4 and leaves 8 |
        // 0x80 from the other presses.
        KeyInput.pressed(-3);
        KeyInput.pressed('6');
        KeyInput.pressed(-7);
        KeyInput.pressed(-5);
        assertEquals(4 | 8 | 0x80, KeyInput.keyStates);
        KeyInput.released('4');
        assertEquals(8 | 0x80, KeyInput.keyStates);
    }

    @Test
    public void everyLanguageHasEveryText() {
        // Each language is set by its name and must report that name back, have a loading text at
        // its index and a non-empty text for every key in KEYS.
        assertEquals(2, Strings.languageCount());
        for (int i = 0; i < Strings.languageCount(); i++) {
            String name = (String) Strings.languages().elementAt(i);
            Strings.setLanguage(name);
            assertEquals(name, Strings.currentLanguage());
            assertNotNull(Strings.loadingText(i));
            for (int k = 0; k < KEYS.length; k++) {
                assertTrue(name + " " + KEYS[k], Strings.lookup(KEYS[k]).length() > 0);
            }
        }
    }

    @Test
    public void recordsComeBackAsWritten() {
        // The new home holds no "rules" record until the first save; the second save replaces the
        // three bytes with one.
        assertNull(ResourceUtil.loadBytes("rules"));
        ResourceUtil.saveBytes("rules", new byte[] {1, 2, 3});
        assertArrayEquals(new byte[] {1, 2, 3}, ResourceUtil.loadBytes("rules"));
        ResourceUtil.saveBytes("rules", new byte[] {9});
        assertArrayEquals(new byte[] {9}, ResourceUtil.loadBytes("rules"));
    }

    @Test
    public void spritesStepTheirSequenceAndCollideByTheirBoxes() {
        Image sheet = Image.createImage(30, 16);
        // A 30 by 16 sheet cut into 10 by 16 frames gives three frames.
        Sprite sprite = new Sprite(sheet, 10, 16);
        sprite.setSequence(new short[] {2, 3});
        sprite.setFrame(1);
        // With sequence {2, 3}, stepping on from index 1 wraps back to 0.
        sprite.nextFrame();
        assertEquals(0, sprite.frame);
        sprite.setSequence(new int[] {3, 4});
        // An int sequence is kept as shorts.
        assertArrayEquals(new short[] {3, 4}, sprite.sequence);
        // With no sequence, frames step through the sheet itself, so frame 2, the last of three,
        // wraps to 0.
        sprite.setSequence((int[]) null);
        sprite.setFrame(2);
        sprite.nextFrame();
        assertEquals(0, sprite.frame);
        // A frame past the sheet's last draws nothing and does not throw
        sprite.setFrame(6);
        sprite.paint(graphics);
        // The hit box starts 3 in and is 4 wide, ending at x 7, so a sprite at x 8 misses it, and
        // one at x 6, 10 down, overlaps it whichever sprite checks.
        sprite.setHitBox(3, 2, 4, 14);
        Sprite other = new Sprite(sheet, 10, 16);
        other.setPosition(8, 0);
        assertFalse(sprite.collidesWith(other));
        other.setPosition(6, 10);
        assertTrue(sprite.collidesWith(other));
        assertTrue(other.collidesWith(sprite));
    }

    /**
     * The timeout turns a wrap that does not finish into a failure rather than a hang.
     */
    @Test(timeout = 10000)
    public void helpTextsBreakAtSpacesAndKeepALongWordWhole() throws Exception {
        // Two lines: "ab", then the word too long for one line, four grid rows each
        assertEquals(new Integer(10), Phone.call(InvaderGame.class, "wrapText", graphics, "ab abcdefghijklmnopqrstuvwxyz", new Integer(0), new Integer(2)));
    }

    @Test
    public void aResetItemTakesCommandsAfresh() {
        // FormItem needs paint, updateState and handleKey; empty ones suffice, as the test only
        // checks that commands can be added after reset and then cleared without an exception.
        FormItem item = new FormItem() {
            public void paint(Graphics g, int a, boolean b, boolean c, int x, int y, int w, int h) {
            }

            protected void updateState() {
            }

            public int handleKey(int key) {
                return 0;
            }
        };
        item.addCommand(new Command("back", Command.BACK, 2));
        item.reset();
        item.addCommand(new Command("ok", Command.OK, 1));
        item.clearCommands();
    }

    @Test
    public void textBoxWrapsToItsWidthAndScrollsBackToItsStart() {
        Font font = Font.getDefaultFont();
        graphics.setFont(font);
        TextBox2 box = new TextBox2();
        box.setText("word word word word word word\nend");
        // The width fits "word word" and one pixel more, so a third word wraps; the height holds
        // two lines.
        box.setBounds(0, 0, font.stringWidth("word word") + 1, font.getHeight() * 2, 0);
        // Three lines of two words and "end": two of the four lines fit
        box.paint(graphics, true, true);
        assertFalse(box.atEnd());
        // Each scroll moves one line: two scrolls bring the last two lines into view, and rewind
        // goes back to the first.
        box.scroll(1);
        assertFalse(box.atEnd());
        box.scroll(1);
        assertTrue(box.atEnd());
        box.rewind();
        assertFalse(box.atEnd());
    }
}
