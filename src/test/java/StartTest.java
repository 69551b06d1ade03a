import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The sound prompt, loading, and the closing screen that ends the MIDlet. */
public class StartTest extends GameTest {

    /**
     * Answers the prompt with the key and returns the sound flag as the answer sets it. Loading
     * then reads the saved flag over it, so it is caught before that.
     */
    private int answer(int key) throws Exception {
        phone = Phone.start();
        int[] flags = (int[]) phone.get("inputFlags");
        // Set to the opposite of the expected answer, so any change is the answer.
        int before = key == Phone.LEFT_SOFT ? 0 : 1;
        flags[21] = before;
        phone.call("keyPressed", key);
        long end = System.currentTimeMillis() + 3000;
        // Busy-waits with yield because loading soon overwrites the flag with the saved one, and a
        // sleep could miss the answer.
        while (flags[21] == before && System.currentTimeMillis() < end) {
            Thread.yield();
        }
        int answered = flags[21];
        phone.call("keyReleased", key);
        phone.waitState(6, 20000);
        assertFalse((Boolean) phone.get("introRunning"));
        return answered;
    }

    @Test
    public void soundOnAnswerLeadsIntoTheGame() throws Exception {
        assertEquals(1, answer(Phone.LEFT_SOFT));
    }

    @Test
    public void soundOffAnswerLeadsIntoTheGame() throws Exception {
        assertEquals(0, answer(Phone.RIGHT_SOFT));
    }

    @Test
    public void closingScreenEndsTheMidlet() throws Exception {
        phone = Phone.toTitle(false);
        ((int[]) phone.get("inputFlags"))[0] = 1;
        phone.waitFor("outroRunning", Boolean.TRUE, 2000);
        // The MIDlet keeps running while the closing screen shows.
        assertFalse(phone.ended());
        phone.waitEnded(5000);
        assertTrue(phone.ended());
    }
}
