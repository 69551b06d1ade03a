/*
 * Drives the course mode through a real MIDlet on an emulated phone and checks the game's
 * internals by name through the Phone helper from GameTest. Each test starts from an empty store,
 * reaches the title, walks the menus with key presses, then reads or overwrites game arrays.
 * Per-player arrays are indexed by player, 0 for the human and 1 for the computer. Boards are 84
 * bytes, six columns by fourteen rows, index column + row * 6, with row 13 at the bottom. Pieces
 * are nine bytes, a 3x3 grid of colours. Direct writes are made while a player waits in mode 3 or
 * the pause menu stands still, so the running loop does not overwrite them.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Arrays;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The course mode: course choice, story, dialogue, the match, pause, winning, losing, result. */
public class CourseTest extends GameTest {

    /** From the title to the course choice, with the sound off. */
    private void toCourseChoice() throws Exception {
        toMenu(false);
        phone.press(Phone.SELECT);
        phone.waitState(10, 2000);
    }

    /** Skips the story and the dialogue, and waits until the pieces fall. */
    private void toMatch() throws Exception {
        // Sound is off here, so no player is created for the music while the match is set up.
        toMenu(false);
        menuToCourseMatch();
        // Phase 4 is the wait point these tests use for a running match; later phases 6 and 7 are
        // the win and loss.
        phone.waitFor("phase", Integer.valueOf(4), 3000);
    }

    @Test
    public void courseChoiceSwitchesCoursesAndStartsTheStory() throws Exception {
        toCourseChoice();
        // The course cursor starts at 0; Down and Up move it by one each, as the next asserts
        // trace.
        assertEquals(0, phone.getInt("difficulty"));
        phone.press(Phone.DOWN);
        assertEquals(1, phone.getInt("difficulty"));
        assertEquals(3, phone.getInt("gameMode"));
        phone.press(Phone.UP);
        assertEquals(0, phone.getInt("difficulty"));
        // The right soft key leaves back to the main menu (state 8), and confirming reopens the
        // course choice, so leaving keeps no half-made choice.
        phone.press(Phone.RIGHT_SOFT);
        phone.waitState(8, 2000);
        phone.press(Phone.SELECT);
        phone.waitState(10, 2000);
        phone.press(Phone.SELECT);
        phone.waitState(13, 2000);
        // Track 2 is queued for the story, while the dialogue test expects track 3.
        assertEquals(2, phone.getInt("nextTrack"));
    }

    @Test
    public void storyShowsALineASecondAndConfirmTurnsThePage() throws Exception {
        toCourseChoice();
        phone.press(Phone.SELECT);
        phone.waitState(13, 2000);
        // Flag 23 counts the story lines shown and flag 22 the page; no line shows at once, and
        // after 1.3 seconds exactly one does.
        assertEquals(0, phone.flag(23));
        Thread.sleep(1300);
        assertEquals(1, phone.flag(23));
        phone.press(Phone.SELECT);
        int[][] lines = (int[][]) phone.get("storyPageLines");
        // The first confirm completes the page: the count jumps to the last line's index, one less
        // than page 0's line count.
        assertEquals(lines[0][0] - 1, phone.flag(23));
        phone.press(Phone.SELECT);
        // The second confirm turns the page and restarts the line count at 0.
        assertEquals(1, phone.flag(22));
        assertEquals(0, phone.flag(23));
        phone.press(Phone.SELECT);
        phone.press(Phone.SELECT);
        // Two more confirms run past the last page into the dialogue (state 15), which starts
        // again at page 0.
        phone.waitState(15, 2000);
        assertEquals(0, phone.flag(22));
    }

    @Test
    public void dialogueTypesCompletesTurnsAndSkips() throws Exception {
        toCourseChoice();
        phone.press(Phone.SELECT);
        phone.waitState(13, 2000);
        phone.press(Phone.RIGHT_SOFT);
        phone.waitState(15, 2000);
        assertEquals(3, phone.getInt("nextTrack"));
        int[][] speakers = (int[][]) phone.get("dialogSpeakers");
        // The page 0 speaker of the current course row must match the first row's first entry.
        assertEquals(speakers[0][0], speakers[phone.getInt("gameMode")][phone.flag(22)]);
        // Confirm completes the page's lines, then turns the page.
        for (int i = 0; i < 10 && phone.flag(23) != 2; i++) {
            phone.press(Phone.SELECT);
        }
        // Completing the lines must not turn the page yet.
        assertEquals(0, phone.flag(22));
        for (int i = 0; i < 10 && phone.flag(22) == 0; i++) {
            phone.press(Phone.SELECT);
        }
        assertEquals(1, phone.flag(22));
        Thread.sleep(200);
        // A moment after the turn, the new page has begun typing or animating.
        assertTrue(phone.flag(23) > 0 || phone.getInt("animFrame") > 0);
        // The right soft key skips the rest into the match (state 37), and the computer, player 1,
        // has aiTarget 1.
        phone.pressUntilState(Phone.RIGHT_SOFT, 37);
        assertEquals(1, phone.getInt("aiTarget", 1));
    }

    @Test
    public void playersPieceMovesTurnsDropsAndLocks() throws Exception {
        toMatch();
        waitMode(0, 3, 3000);
        // A new piece appears in column 2; one Left and four Rights trace 2, 1, 5.
        assertEquals(2, phone.getInt("column", 0));
        phone.press(Phone.LEFT);
        assertEquals(1, phone.getInt("column", 0));
        phone.press(Phone.RIGHT, 4);
        assertEquals(5, phone.getInt("column", 0));
        assertEquals(0, phone.getInt("rotation", 0));
        // Turning puts the upper block on the right, against the wall: the piece is kicked left.
        phone.press(Phone.SELECT);
        assertEquals(1, phone.getInt("rotation", 0));
        // Turning from column 5 would put the upper block in column 6, off the six-column board,
        // so the expected column drops to 4.
        assertEquals(4, phone.getInt("column", 0));
        // Up turns it the other way.
        phone.press(Phone.UP);
        assertEquals(0, phone.getInt("rotation", 0));
        int row = phone.getInt("currentRow", 0);
        // keyPressed is called directly rather than press, so the down key stays held while the
        // piece falls fast.
        phone.call("keyPressed", Integer.valueOf(Phone.DOWN));
        Thread.sleep(300);
        // More than two rows in 300 milliseconds shows the held key speeds the fall.
        assertTrue(phone.getInt("currentRow", 0) > row + 2);
        // The key is released only after the piece locks (mode 5), so it cannot carry over to the
        // next piece.
        waitMode(0, 5, 3000);
        phone.call("keyReleased", Integer.valueOf(Phone.DOWN));
    }

    @Test
    public void turnsThatWouldReachAboveTheBoardAreRefused() throws Exception {
        toMatch();
        // In the pause menu the match stands still, so the piece can be set and turned directly.
        phone.press(Phone.LEFT_SOFT);
        phone.waitState(48, 2000);
        // Cells 0 to 8 are the 3x3 grid, row-major: 4 is the centre and 7 the cell below it.
        byte[] piece = ((byte[][]) phone.get("cells"))[0];
        ((int[]) phone.get("column"))[0] = 2;
        ((int[]) phone.get("currentRow"))[0] = 0;
        ((int[]) phone.get("dropTimer"))[0] = 0;
        // An upright pair in the top row, turned half way: its upper block would be above row 0.
        Arrays.fill(piece, (byte) 0);
        piece[4] = 1;
        piece[7] = 2;
        // Row 0 is the top row, so a turn that lifts a block above the centre would need row -1;
        // the call must return false.
        assertEquals(Boolean.FALSE, phone.call("rotatePiece", Integer.valueOf(0), Integer.valueOf(2)));
        // A flat pair whose turn is blocked below would be kicked up above row 0.
        ((byte[][]) phone.get("board"))[0][2 + 6] = 3;
        // Cells 3 and 4 now form a flat pair in the grid's middle row.
        piece[3] = 2;
        piece[7] = 0;
        assertEquals(Boolean.FALSE, phone.call("rotatePiece", Integer.valueOf(0), Integer.valueOf(1)));
        // A refused turn leaves both the row and the cells as they were.
        assertEquals(0, phone.getInt("currentRow", 0));
        assertEquals(2, piece[3]);
    }

    @Test
    public void turningTheSquareCyclesItsColourWithWrapAround() throws Exception {
        toMatch();
        waitMode(0, 3, 3000);
        int colours = phone.getInt("colorCount", 0);
        byte[] piece = ((byte[][]) phone.get("cells"))[0];
        for (int i = 0; i < 9; i++) {
            // Cells 1, 2, 4 and 5 form a 2x2 square, each set to the highest colour number.
            piece[i] = (byte) (i == 1 || i == 2 || i == 4 || i == 5 ? colours : 0);
        }
        ((byte[]) phone.get("pieceType"))[0] = 3;
        phone.press(Phone.SELECT);
        // For piece type 3, confirm cycles the colour instead of turning: the highest colour wraps
        // to 1, and the square also shifts in the grid.
        assertArrayEquals(new byte[] {0, 1, 1, 0, 1, 1, 0, 0, 0}, piece);
        phone.press(Phone.UP);
        // Up cycles back, 1 wrapping to the highest colour, and the rotation count stays 0
        // throughout.
        assertEquals(colours, piece[1]);
        assertEquals(colours, piece[5]);
        assertEquals(0, phone.getInt("rotation", 0));
    }

    @Test
    public void fourOfAColourClearAndTheFallChainsScoresAndSendsGarbage() throws Exception {
        toMatch();
        byte[] board = layChain();
        // lineCountB for player 1 is taken as the baseline for the garbage the chain sends.
        int sentBefore = phone.getInt("lineCountB", 1);
        dropAt(1);
        int chains = -1;
        long end = System.currentTimeMillis() + 8000;
        // The largest chain count seen is sampled every 5 milliseconds until player 0 is back in
        // mode 3 or eight seconds pass.
        while (phone.getInt("modeIndex", 0) != 3 && System.currentTimeMillis() < end) {
            chains = Math.max(chains, phone.getInt("comboCount", 0));
            Thread.sleep(5);
        }
        // A peak of 1 while the two clears run shows the count starts at 0 for the first clear.
        assertEquals(1, chains);
        assertEquals(1, phone.getInt("lastCols", 0));
        // Rows 2 to 13 of column 0 must be empty: the four reds and then the four blues were
        // cleared.
        for (int row = 2; row < 14; row++) {
            assertEquals(0, board[row * 6]);
        }
        // Only the green block at column 1, row 13 is left of the stack.
        assertEquals(3, board[1 + 13 * 6]);
        assertTrue(phone.getInt("baseScore") + phone.getInt("stageScore", 0) > 0);
        // The sent garbage shows either already in player 1's line count or still waiting as its
        // incoming garbage.
        assertTrue(phone.getInt("lineCountB", 1) + phone.getInt("incomingGarbage", 1) > sentBefore);
    }

    @Test
    public void incomingGarbageFallsOnTheReceiverAtTheEndOfItsTurn() throws Exception {
        toMatch();
        waitMode(0, 3, 3000);
        byte[] board = ((byte[][]) phone.get("board"))[0];
        ((int[]) phone.get("incomingGarbage"))[0] = 8;
        int blocks = 0;
        for (int i = 0; i < 84; i++) {
            blocks += board[i] == 6 ? 1 : 0;
        }
        assertEquals(0, blocks);
        dropAt(0);
        // The garbage drops only after player 0's own piece lands, in time for the next piece.
        waitMode(0, 3, 8000);
        int[] perColumn = new int[6];
        for (int i = 0; i < 84; i++) {
            perColumn[i % 6] += board[i] == 6 ? 1 : 0;
        }
        int sum = 0;
        for (int x = 0; x < 6; x++) {
            // Eight blocks over six columns give each column one or two: all six get one and two
            // get a second.
            assertTrue(perColumn[x] == 1 || perColumn[x] == 2);
            sum += perColumn[x];
        }
        assertEquals(8, sum);
        // The queue is emptied once the garbage lands.
        assertEquals(0, phone.getInt("incomingGarbage", 0));
    }

    @Test
    public void pauseMenuWorksInTheMatch() throws Exception {
        toMatch();
        pauseMenuResumesOrReturnsToTheTitle();
    }

    @Test
    public void pausingTheMidletFreezesTheMatchSavesAndConfirmOpensThePauseMenu() throws Exception {
        toMatch();
        waitMode(1, 3, 3000);
        ((int[][][]) phone.get("highScoreTable"))[0][4][0] = 4321;
        // The bridge calls the MIDlet's pauseApp as the host would; Fever sets input flag 16
        // there, which the run loop acts on.
        MIDletBridge.getMIDletAccess(phone.midlet).pauseApp();
        phone.waitFor("waitingForResume", Boolean.TRUE, 2000);
        int row = phone.getInt("currentRow", 1);
        Thread.sleep(1000);
        // A full second without the row changing shows the match is frozen.
        assertEquals(row, phone.getInt("currentRow", 1));
        // The save record holds course 0's fifth score after 59 bytes of other fields.
        byte[] record = Phone.savedRecord();
        // The int is read from bytes 59 to 62 of the record in big-endian order, as
        // DataInputStream reads it.
        assertEquals(4321, new DataInputStream(new ByteArrayInputStream(record, 59, 4)).readInt());
        // Confirm while waiting opens the pause menu (48) rather than dropping straight back into
        // play.
        phone.press(Phone.SELECT);
        phone.waitState(48, 2000);
    }

    @Test
    public void winningGoesToTheNextStageAndAfterTheLastToTheEnding() throws Exception {
        toMatch();
        // Filling the computer's board with garbage ends its game, so player 0 wins (phase 6).
        overflow(1);
        phone.waitFor("phase", Integer.valueOf(6), 15000);
        phone.press(Phone.SELECT);
        phone.waitState(15, 2000);
        // Confirming the win starts the next stage's dialogue with gameMode raised from 0 to 1.
        assertEquals(1, phone.getInt("gameMode"));
        phone.pressUntilState(Phone.RIGHT_SOFT, 37);
        phone.waitFor("phase", Integer.valueOf(4), 3000);
        // Stage index 2 is set by hand so one more win is the last, which leads to state 39 and
        // then, past it, to state 42.
        phone.set("gameMode", Byte.valueOf((byte) 2));
        overflow(1);
        phone.waitFor("phase", Integer.valueOf(6), 15000);
        phone.press(Phone.SELECT);
        phone.waitState(39, 2000);
        phone.pressUntilState(Phone.RIGHT_SOFT, 42);
    }

    @Test
    public void losingRetriesWithAMissOrGivesUpToTheResultAndRanking() throws Exception {
        toMatch();
        overflow(0);
        phone.waitFor("phase", Integer.valueOf(7), 15000);
        phone.press(Phone.LEFT_SOFT);
        phone.waitState(37, 2000);
        // The left soft key retries the stage and counts one miss.
        assertEquals(1, phone.getInt("missCount"));
        phone.waitFor("phase", Integer.valueOf(4), 3000);
        // 40000 is set so the loss scores high enough to top course 0's ranking.
        phone.set("baseScore", Integer.valueOf(40000));
        overflow(0);
        phone.waitFor("phase", Integer.valueOf(7), 15000);
        // The right soft key gives up and goes to the result (state 42).
        phone.press(Phone.RIGHT_SOFT);
        phone.waitState(42, 2000);
        // Stage 1 lost at once: no colour or chain-link bonus, a tenth of the time bonus, and
        // one miss keeps 80 percent.
        assertEquals(0, phone.getInt("colorBonus"));
        assertEquals(1000, phone.getInt("timeBonus"));
        assertEquals(0, phone.getInt("chainLinkBonus"));
        assertEquals(80, phone.getInt("penaltyPercent"));
        // Worked: with a base of 40000, the 1000 time bonus and no other bonus the sum is 41000,
        // and 80 percent of it is 32800.
        int sum = phone.getInt("baseScore") + 1000 + phone.getInt("maxChainBonus") + phone.getInt("clearBonus");
        assertTrue(phone.getInt("baseScore") >= 40000);
        assertEquals(sum * 80 / 100, phone.getInt("finalScore"));
        // The final score takes first place in course 0's table, and 30000 is expected in second
        // place.
        assertEquals(phone.getInt("finalScore"), phone.getInt("highScoreTable", 0, 0, 0));
        assertEquals(30000, phone.getInt("highScoreTable", 0, 1, 0));
        phone.press(Phone.SELECT);
        phone.waitState(25, 2000);
        // Confirm goes from the result to the ranking (25), then to the title (6); flag 20 must
        // not be 2 on the ranking.
        assertNotEquals(2, phone.flag(20));
        phone.press(Phone.SELECT);
        phone.waitState(6, 2000);
    }

    /** Lays out the stack that a red pair dropped in column 1 sets off as a two-step chain. */
    private byte[] layChain() throws Exception {
        waitMode(0, 3, 3000);
        // The stack is laid while player 0 waits in mode 3, so the next landing sees it.
        byte[] board = ((byte[][]) phone.get("board"))[0];
        layChainStack(board);
        byte[] piece = ((byte[][]) phone.get("cells"))[0];
        // Cells 1 and 4 make an upright red pair in the grid's middle column.
        piece[1] = 1;
        piece[4] = 1;
        return board;
    }

    /**
     * Column 0 from the bottom: blue, red, red, blue, blue, blue; column 1: green. A red pair
     * dropped in column 1 clears four reds, and the three blues fall onto the fourth.
     */
    private static void layChainStack(byte[] board) {
        byte[] column0 = {2, 1, 1, 2, 2, 2};
        for (int i = 0; i < 6; i++) {
            // Bottom-up: i = 0 writes row 13, index 78; i = 5 writes row 8, index 48.
            board[(13 - i) * 6] = column0[i];
        }
        // Index 79 is column 1, row 13: the green block the red pair lands on, so the pair fills
        // rows 11 and 12 next to column 0's reds.
        board[1 + 13 * 6] = 3;
    }

    /** Moves the piece to the column and holds down until it locks. */
    private void dropAt(int column) throws Exception {
        // Only Left is pressed, so this works for columns at or left of the piece's current one,
        // such as spawn column 2.
        while (phone.getInt("column", 0) > column) {
            phone.press(Phone.LEFT);
        }
        phone.call("keyPressed", Integer.valueOf(Phone.DOWN));
        waitMode(0, 5, 3000);
        phone.call("keyReleased", Integer.valueOf(Phone.DOWN));
    }

    @Test
    public void computerSearchesPlacementsAndPlaysOnItsOwn() throws Exception {
        toMatch();
        // The computer, player 1, has a target set once the match starts.
        assertTrue(phone.getInt("aiTarget", 1) > 0);
        byte[] board = ((byte[][]) phone.get("board"))[1];
        long end = System.currentTimeMillis() + 15000;
        boolean elsewhere = false;
        while (!elsewhere && System.currentTimeMillis() < end) {
            for (int i = 0; i < 84; i++) {
                // The computer's pieces appear in column 2, so any block in another column shows
                // it moved a piece itself.
                elsewhere |= board[i] != 0 && i % 6 != 2;
            }
            Thread.sleep(50);
        }
        assertTrue(elsewhere);
    }

    @Test
    public void computerSearchSeesTheWholeFallTheLeftPlacementAndPicksTheBestSlot() throws Exception {
        toMatch();
        phone.press(Phone.LEFT_SOFT);
        phone.waitState(48, 2000);
        ((int[]) phone.get("boardRules"))[1] = 0;
        byte[] board = ((byte[][]) phone.get("board"))[1];
        byte[] rotations = ((byte[][]) phone.get("bestRotation"))[1];
        // The three blues must fall two rows onto the fourth for the 2-chain.
        Arrays.fill(board, (byte) 0);
        layChainStack(board);
        // The upright red pair from layChain is searched as piece type 0.
        search(0, new byte[] {0, 1, 0, 0, 1, 0, 0, 0, 0});
        // 1 + 12 * 6 = 73 is column 1, row 12: the pair sits on the green and sets off the
        // two-step chain.
        assertEquals(1 + 12 * 6, rotations[3]);
        // Three reds in column 0 and a full column 1: only the three-block piece turned with its
        // red block to the left, in column 1, puts it on the reds.
        Arrays.fill(board, (byte) 0);
        for (int row = 11; row < 14; row++) {
            board[row * 6] = 1;
            // Column 1 alternates green and blue, 3 at rows 11 and 13 and 2 at row 12, so it is
            // full to row 11 and never makes four.
            board[1 + row * 6] = (byte) (2 + row % 2);
        }
        // Cells 1, 4 and 5 are red, blue and green: the red on top of the centre and the green to
        // its right.
        search(1, new byte[] {0, 1, 0, 0, 2, 3, 0, 0, 0});
        // 1 + 10 * 6 = 70 is column 1, row 10, straight above the full column 1.
        assertEquals(1 + 10 * 6, rotations[2]);

        boolean[] flags = ((boolean[][]) phone.get("bestFlags"))[1];
        int[] values = ((int[][]) phone.get("bestValues"))[1];
        Arrays.fill(flags, false);
        flags[3] = true;
        values[3] = 100;
        flags[5] = true;
        values[5] = 50;
        // Of the two flagged slots the one with the higher value, 3 with 100 over 5 with 50, is
        // returned.
        assertEquals(3, phone.call("findBestRotation", Integer.valueOf(1), Integer.valueOf(1)));
    }

    /** Runs the computer's whole placement search for the piece, while the match stands still. */
    private void search(int type, byte[] piece) throws Exception {
        ((byte[]) phone.get("pieceType"))[1] = (byte) type;
        // The first nine cells of player 1's piece are replaced before the search is reset.
        System.arraycopy(piece, 0, ((byte[][]) phone.get("cells"))[1], 0, 9);
        phone.call("resetSearch", Integer.valueOf(1));
        ((int[]) phone.get("modeIndex"))[1] = 22;
        // updatePlayer is stepped by hand, at most 200 times, until the search phase returns to 0,
        // while the pause menu keeps the loop from running it.
        for (int i = 0; i < 200 && phone.getInt("aiPhase", 1) != 0; i++) {
            phone.call("updatePlayer", Integer.valueOf(1));
        }
    }

    @Test
    public void offsettingFillsTheMeterAndAFullMeterRunsTheBonusMode() throws Exception {
        toMatch();
        byte[] board = layChain();
        int[] incoming = (int[]) phone.get("incomingGarbage");
        incoming[0] = 2;
        ((int[]) phone.get("barHeights"))[0] = 6;
        dropAt(1);
        boolean[] bonus = (boolean[]) phone.get("bonusReady");
        long end = System.currentTimeMillis() + 8000;
        while (!bonus[0] && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
        assertTrue(bonus[0]);
        // The chain cancels both incoming rows and the offset raises the meter from 6 to 7, which
        // readies the bonus mode.
        assertEquals(7, phone.getInt("barHeights", 0));
        assertEquals(0, incoming[0]);
        // The board after the chain is saved: only the green block in column 1 is left.
        byte[] saved = ((byte[][]) phone.get("savedBoard"))[0];
        assertEquals(3, saved[1 + 13 * 6]);
        waitMode(0, 3, 8000);
        int blocks = 0;
        for (int i = 0; i < 84; i++) {
            blocks += board[i] != 0 ? 1 : 0;
        }
        // The bonus mode lays out its own board, more than the four blocks left before.
        assertTrue(blocks > 4);
        // The bonus mode queues track 9, and its attack timer counts down within 300 milliseconds.
        assertEquals(9, phone.getInt("nextTrack"));
        int timer = phone.getInt("attackTimer", 0);
        Thread.sleep(300);
        assertTrue(phone.getInt("attackTimer", 0) < timer);

        // Garbage banked on entering comes back as incoming garbage when the bonus ends, once.
        int[] banked = (int[]) phone.get("bonusPoints");
        banked[0] = 50;
        ((int[]) phone.get("attackTimer"))[0] = 0;
        dropAt(0);
        end = System.currentTimeMillis() + 8000;
        while (bonus[0] && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
        waitMode(0, 3, 8000);
        // The saved board comes back: green at column 1, row 13 and column 0's bottom cell empty.
        assertEquals(3, board[1 + 13 * 6]);
        assertEquals(0, board[13 * 6]);
        assertTrue(incoming[0] > 0);
        // The bank moves into incoming garbage and is emptied, so it is paid only once.
        assertEquals(0, banked[0]);
    }

    @Test
    public void anEmptyBottomRowAfterAChainGivesItsBonus() throws Exception {
        toMatch();
        waitMode(0, 3, 3000);
        byte[] board = ((byte[][]) phone.get("board"))[0];
        // Two reds at the bottom of column 1; the red pair on them makes four in one column,
        // leaving row 13 empty.
        board[1 + 13 * 6] = 1;
        board[1 + 12 * 6] = 1;
        byte[] piece = ((byte[][]) phone.get("cells"))[0];
        piece[1] = 1;
        piece[4] = 1;
        dropAt(1);
        long end = System.currentTimeMillis() + 8000;
        while (phone.getInt("maxChains", 0) == 0 && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
        // One clear is recorded as a maximum of one chain.
        assertEquals(1, phone.getInt("maxChains", 0));
    }
}
