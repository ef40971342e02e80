import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Pause during play: the right soft key pauses and resumes, the left soft key quits to the title
 * with the hi-score back at the saved best; leaving the screen lands on the pause screen.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.startOnTitle();
        Phone.startGame();
        Phone.poke(InvaderGame.class, "cheatActivated", new Byte((byte) 1));
    }

    @Test
    public void test1RightSoftKeyPausesAndResumes() throws Exception {
        pause();
        assertEquals(0, InvaderGame.musicPlaying);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForState(5);
        assertEquals(1, InvaderGame.musicPlaying);
    }

    @Test
    public void test2LeftSoftKeyQuitsToTheTitleWithTheSavedBest() throws Exception {
        Phone.shootUntilAHit(Phone.FIRE);
        assertTrue(InvaderGame.hiScore > InvaderGame.bestHiScore);
        pause();
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForState(3);
        assertEquals(InvaderGame.bestHiScore, InvaderGame.hiScore);
    }

    @Test
    public void test3LeavingTheScreenDuringPlayLandsOnThePauseScreen() throws Exception {
        Phone.press(Phone.FIRE);
        Phone.waitForState(5);
        Phone.canvas().hideNotify();
        Phone.canvas().showNotify();
        assertEquals(11, MainCanvas.state);
    }

    /**
     * The right soft key pauses once 3.5 s have passed since the music started.
     */
    private static void pause() throws Exception {
        Phone.waitFor("the pause delay", new Phone.Condition() {
            public boolean holds() {
                return InvaderGame.musicStartTime < System.currentTimeMillis() - 3600L;
            }
        });
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForState(11);
    }
}
