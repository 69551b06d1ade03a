/*
 * Drives the endless mode end to end on the emulated phone: the level choice, a match that starts
 * in the bonus mode under a countdown, the level count, the result and the ranking. The helpers
 * walk from the main menu, where the second item opens the level choice (state 17), into a running
 * match (state 37, phase 4). endByTimer zeroes the countdown and holds down so the next landing
 * ends the match in phase 7.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The endless mode: level choice, the timed bonus match, its result and ranking. */
public class EndlessTest extends GameTest {

    private void toLevelChoice() throws Exception {
        toMenu(false);
        phone.press(Phone.DOWN);
        phone.press(Phone.SELECT);
        // The second main menu item opens the level choice.
        phone.waitState(17, 2000);
    }

    private void toMatch() throws Exception {
        toLevelChoice();
        phone.press(Phone.SELECT);
        phone.waitState(37, 2000);
        phone.waitFor("phase", Integer.valueOf(4), 3000);
    }

    /** Runs the timer out and lets the turn end, which ends the match. */
    private void endByTimer() throws Exception {
        waitMode(0, 3, 8000);
        ((int[]) phone.get("attackTimer"))[0] = 0;
        phone.call("keyPressed", Integer.valueOf(Phone.DOWN));
        phone.waitFor("phase", Integer.valueOf(7), 15000);
        phone.call("keyReleased", Integer.valueOf(Phone.DOWN));
    }

    @Test
    public void levelChoicePicksTheColoursUnderTheEndlessTune() throws Exception {
        toLevelChoice();
        // The level choice plays track 9 and starts its cursor, gameMode, at 1.
        assertEquals(9, phone.getInt("nextTrack"));
        assertEquals(1, phone.getInt("gameMode"));
        phone.press(Phone.DOWN);
        assertEquals(2, phone.getInt("gameMode"));
        phone.press(Phone.DOWN);
        // Down runs 1, 2, then wraps to 0, and Up from 0 wraps back to 2: three levels.
        assertEquals(0, phone.getInt("gameMode"));
        phone.press(Phone.UP);
        assertEquals(2, phone.getInt("gameMode"));
        phone.press(Phone.SELECT);
        phone.waitState(37, 2000);
        phone.waitFor("phase", Integer.valueOf(4), 3000);
        // gameMode 2 gives five colours and starts at level 10.
        assertEquals(5, phone.getInt("colorCount", 0));
        assertEquals(10, phone.getInt("level", 0));
    }

    @Test
    public void matchStartsInTheBonusModeWithALayoutTimerAndSpeed() throws Exception {
        toMatch();
        // The endless match begins with the bonus mode already readied, with four colours at the
        // default choice.
        assertTrue(((boolean[]) phone.get("bonusReady"))[0]);
        assertEquals(4, phone.getInt("colorCount", 0));
        waitMode(0, 3, 8000);
        byte[] board = ((byte[][]) phone.get("board"))[0];
        int blocks = 0;
        for (int i = 0; i < 84; i++) {
            // Every cell of the laid-out board is empty or one of the four colours; no garbage.
            assertTrue(board[i] >= 0 && board[i] <= 4);
            blocks += board[i] != 0 ? 1 : 0;
        }
        assertTrue(blocks > 4);
        int timer = phone.getInt("attackTimer", 0);
        // The countdown starts at no more than 60000 milliseconds and runs down.
        assertTrue(timer <= 60000 && timer > 50000);
        Thread.sleep(300);
        assertTrue(phone.getInt("attackTimer", 0) < timer);
        short[] speeds = (short[]) phone.get("speedTable");
        int level = phone.getInt("level", 0);
        assertEquals(5, level);
        // The drop delay is 4266 divided by the level's speed entry, in whole numbers.
        assertEquals(4266 / speeds[level], phone.getInt("dropDelay", 0));
        assertEquals(9, phone.getInt("nextTrack"));
        ((int[]) phone.get("attackTimer"))[0] = 9000;
        Thread.sleep(300);
        assertEquals(8, phone.getInt("nextTrack"));
    }

    @Test
    public void clearedBlocksCountDownToTheNextLevel() throws Exception {
        toMatch();
        waitMode(0, 3, 8000);
        // Two blocks are left before the next level.
        phone.set("cascadeLeft", Integer.valueOf(2));
        byte[] board = ((byte[][]) phone.get("board"))[0];
        for (int i = 0; i < 84; i++) {
            board[i] = 0;
        }
        board[13 * 6] = 1;
        // Reds at rows 12 and 13 of column 0 and the red pair above them make four.
        board[12 * 6] = 1;
        byte[] piece = ((byte[][]) phone.get("cells"))[0];
        piece[1] = 1;
        piece[4] = 1;
        while (phone.getInt("column", 0) > 0) {
            phone.press(Phone.LEFT);
        }
        phone.call("keyPressed", Integer.valueOf(Phone.DOWN));
        waitMode(0, 5, 3000);
        phone.call("keyReleased", Integer.valueOf(Phone.DOWN));
        long end = System.currentTimeMillis() + 5000;
        while (phone.getInt("level", 0) == 5 && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
        assertEquals(6, phone.getInt("level", 0));
        // Clearing four against two left raises the level from 5 to 6 and resets the count to 30.
        assertEquals(30, phone.getInt("cascadeLeft"));
    }

    @Test
    public void resultScrollsTotalsRanksAndPlaysAgain() throws Exception {
        toMatch();
        // 600000 is set so the result tops the endless table, whose default first score is 500000.
        phone.set("baseScore", Integer.valueOf(600000));
        endByTimer();
        int seconds = phone.getInt("elapsedSec");
        assertTrue(seconds < 200);
        // Worked: 100 seconds would give a time bonus of 5000; the clear bonus at gameMode 1 is
        // 1000.
        assertEquals(seconds * 50, phone.getInt("timeBonus"));
        assertEquals(phone.getInt("gameMode") * 500 + 500, phone.getInt("stageClearBonus"));
        // The endless total has no penalty, unlike the course result.
        int total = phone.getInt("baseScore") + phone.getInt("stageClearBonus") + phone.getInt("timeBonus")
                + phone.getInt("maxChainBonus") + phone.getInt("clearBonus");
        assertEquals(total, phone.getInt("finalScore"));
        // Table index 2 holds the endless ranking.
        assertEquals(total, phone.getInt("highScoreTable", 2, 0, 0));

        phone.call("keyPressed", Integer.valueOf(Phone.DOWN));
        Thread.sleep(500);
        phone.call("keyReleased", Integer.valueOf(Phone.DOWN));
        int offset = phone.getInt("scrollOffset");
        // Half a second held down scrolls the result up by at most 40 pixels.
        assertTrue(offset < 0 && offset >= -40);
        phone.call("keyPressed", Integer.valueOf(Phone.UP));
        Thread.sleep(2500);
        phone.call("keyReleased", Integer.valueOf(Phone.UP));
        // Holding up for 2.5 seconds returns it to 0 and no further.
        assertEquals(0, phone.getInt("scrollOffset"));

        // The left soft key plays again from the level choice with a fresh countdown.
        phone.press(Phone.LEFT_SOFT);
        phone.waitState(17, 2000);
        phone.press(Phone.SELECT);
        phone.waitState(37, 2000);
        phone.waitFor("phase", Integer.valueOf(4), 3000);
        assertTrue(((boolean[]) phone.get("bonusReady"))[0]);
        assertTrue(phone.getInt("attackTimer", 0) > 50000);
    }

    @Test
    public void overflowEndsTheMatchAndTheRankingShowsWithTheMenuTune() throws Exception {
        toMatch();
        waitMode(0, 3, 8000);
        overflow(0);
        phone.waitFor("phase", Integer.valueOf(7), 15000);
        phone.press(Phone.RIGHT_SOFT);
        phone.waitState(25, 2000);
        // The ranking shows with the menu tune, track 1, on its page for difficulty 2.
        assertEquals(1, phone.getInt("nextTrack"));
        assertEquals(2, phone.getInt("difficulty"));
    }

    @Test
    public void pauseMenuAndHidingWorkInTheEndlessMatch() throws Exception {
        toMatch();
        // hideNotify is called directly to stand in for the host hiding the canvas.
        phone.call("hideNotify");
        assertTrue((Boolean) phone.get("waitingForResume"));
        int timer = phone.getInt("attackTimer", 0);
        Thread.sleep(300);
        // The countdown stands still while the game waits to resume.
        assertEquals(timer, phone.getInt("attackTimer", 0));
        phone.call("showNotify");
        phone.press(Phone.SELECT);
        // After showNotify, confirm returns straight to the match, state 37.
        assertEquals(37, phone.state());
        pauseMenuResumesOrReturnsToTheTitle();
    }
}
