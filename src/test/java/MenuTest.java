/*
 * Checks the title, main menu, options and exit screens as a player meets them, plus saving and
 * pausing, through a real MIDlet on the emulated phone. Flag 19 is the main menu cursor, flag 21
 * the sound setting and flag 23 the page on paged screens. The options screen (19) leads to
 * how-to-play (21), sound (23), ranking (25) and about (27). Saving is checked through the first
 * byte of the stored record and a restart with a fresh phone on the same store.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.Test;

/** Title, main menu, options, exit, saving, pause when hidden and music, as a player meets them. */
public class MenuTest extends GameTest {

    /** Moves the main menu's cursor to the item and confirms it. */
    private void choose(int item, int state) throws Exception {
        // The loop needs an item the cursor can reach; it only moves down, relying on wrap-around.
        while (phone.flag(19) != item) {
            phone.press(Phone.DOWN);
        }
        phone.press(Phone.SELECT);
        phone.waitState(state, 2000);
    }

    @Test
    public void titleConfirmOpensTheMenuWithTheMenuMusic() throws Exception {
        toMenu(true);
        // Confirming the title with sound on queues track 1 and creates a music player.
        assertEquals(1, phone.getInt("nextTrack"));
        assertNotNull(phone.get("bgmPlayer"));
    }

    @Test
    public void titleBackAsksToLeaveAndLeaving() throws Exception {
        phone = Phone.toTitle(true);
        phone.press(Phone.RIGHT_SOFT);
        // The right soft key on the title opens a leave prompt (28); its left soft key returns to
        // the title.
        phone.waitState(28, 2000);
        phone.press(Phone.LEFT_SOFT);
        phone.waitState(6, 2000);
        phone.press(Phone.RIGHT_SOFT);
        phone.waitState(28, 2000);
        phone.press(Phone.RIGHT_SOFT);
        phone.waitFor("outroRunning", Boolean.TRUE, 2000);
        // Leaving runs a closing sequence before the MIDlet ends, within five seconds.
        phone.waitEnded(5000);
    }

    @Test
    public void menuCursorWrapsAndShowsEachItemsHelp() throws Exception {
        toMenu(true);
        assertEquals(0, phone.flag(19));
        phone.press(Phone.UP);
        // Up from the first of four items wraps to item 3, and Down from 3 back to 0.
        assertEquals(3, phone.flag(19));
        phone.press(Phone.DOWN);
        assertEquals(0, phone.flag(19));
        phone.press(Phone.DOWN, 2);
        assertEquals(2, phone.flag(19));
        String[][] help = (String[][]) phone.get("characterMenuText");
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 3; j++) {
                // Every item has three help lines, and items 0 and 2 differ.
                assertNotNull(help[i][j]);
            }
        }
        assertFalse(help[0][0].equals(help[2][0]));
        phone.press(Phone.RIGHT_SOFT);
        phone.waitState(6, 2000);
    }

    @Test
    public void menuSoftKeyTurnsTheSoundOffAndOn() throws Exception {
        toMenu(true);
        phone.press(Phone.LEFT_SOFT);
        assertEquals(0, phone.flag(21));
        // The menu's left soft key turns the sound off, dropping the music player and changing the
        // soft key's label.
        assertNull(phone.get("bgmPlayer"));
        assertEquals("\u5f00\u58f0\u97f3", phone.get("labelTop"));
        phone.press(Phone.LEFT_SOFT);
        assertEquals(1, phone.flag(21));
        assertNotNull(phone.get("bgmPlayer"));
    }

    @Test
    public void exitAndConnectReturnsOrQuits() throws Exception {
        toMenu(false);
        // Item 2 opens the exit screen (29); its left soft key returns to the menu and its right
        // one ends the MIDlet.
        choose(2, 29);
        phone.press(Phone.LEFT_SOFT);
        phone.waitState(8, 2000);
        phone.press(Phone.SELECT);
        phone.waitState(29, 2000);
        phone.press(Phone.RIGHT_SOFT);
        phone.waitEnded(3000);
    }

    @Test
    public void howToPlayPagesBothWaysAndLeavesAtEitherEnd() throws Exception {
        toMenu(false);
        choose(3, 19);
        phone.press(Phone.SELECT);
        phone.waitState(21, 2000);
        // The how-to-play screen opens at page 0, where the right soft key leaves.
        assertEquals(0, phone.flag(23));
        phone.press(Phone.RIGHT_SOFT);
        phone.waitState(19, 2000);
        phone.press(Phone.SELECT);
        phone.waitState(21, 2000);
        phone.press(Phone.SELECT, 3);
        assertEquals(3, phone.flag(23));
        phone.press(Phone.RIGHT_SOFT);
        // Confirm steps forward and the right soft key back one page, from page 3 to 2.
        assertEquals(2, phone.flag(23));
        String[][] pages = (String[][]) phone.get("tipLines");
        int[] pictures = (int[]) phone.get("tipImages");
        assertEquals(pictures.length, pages.length);
        // Worked: with five pages, 2 plus 3 presses reaches 5, past the last index, 4, which
        // leaves the screen.
        phone.press(Phone.SELECT, pages.length - 2);
        phone.waitState(19, 2000);
    }

    @Test
    public void soundOptionTogglesAppliesAndSaves() throws Exception {
        toMenu(true);
        choose(3, 19);
        phone.press(Phone.DOWN);
        phone.press(Phone.SELECT);
        phone.waitState(23, 2000);
        phone.press(Phone.UP);
        assertEquals(0, phone.flag(21));
        // Confirm applies and saves the off setting, dropping the music player.
        phone.press(Phone.SELECT);
        phone.waitState(19, 2000);
        assertNull(phone.get("bgmPlayer"));
        assertEquals(0, savedSoundByte());
        phone.press(Phone.SELECT);
        phone.waitState(23, 2000);
        phone.press(Phone.DOWN);
        // The right soft key also applies: Down set the sound back on, and it is saved as 1.
        phone.press(Phone.RIGHT_SOFT);
        phone.waitState(19, 2000);
        assertEquals(1, phone.flag(21));
        assertNotNull(phone.get("bgmPlayer"));
        assertEquals(1, savedSoundByte());
    }

    @Test
    public void rankingSwitchesAmongTheThreeDifficulties() throws Exception {
        toMenu(false);
        choose(3, 19);
        phone.press(Phone.DOWN, 2);
        phone.press(Phone.SELECT);
        phone.waitState(25, 2000);
        int first = phone.getInt("difficulty");
        phone.press(Phone.RIGHT);
        // Right steps the difficulty forward mod 3, and two Lefts from there land on first + 2 mod
        // 3, one behind the start.
        assertEquals((first + 1) % 3, phone.getInt("difficulty"));
        phone.press(Phone.LEFT, 2);
        assertEquals((first + 2) % 3, phone.getInt("difficulty"));
        phone.press(Phone.RIGHT_SOFT);
        phone.waitState(19, 2000);
    }

    @Test
    public void aboutPagesAndLeavesFromEitherEnd() throws Exception {
        toMenu(false);
        choose(3, 19);
        // Up from the first options item wraps to the about item.
        phone.press(Phone.UP);
        phone.press(Phone.SELECT);
        phone.waitState(27, 2000);
        assertEquals(0, phone.getInt("aboutPage"));
        phone.press(Phone.SELECT, 2);
        assertEquals(2, phone.getInt("aboutPage"));
        phone.press(Phone.RIGHT_SOFT, 2);
        // Confirm pages forward, the right soft key back, and at page 0 it leaves the screen.
        assertEquals(0, phone.getInt("aboutPage"));
        phone.press(Phone.RIGHT_SOFT);
        phone.waitState(19, 2000);
        phone.press(Phone.SELECT);
        phone.waitState(27, 2000);
        String[][] pages = (String[][]) phone.get("aboutTexts");
        // Paging forward as many times as there are pages walks past the last one and leaves.
        phone.press(Phone.SELECT, pages.length);
        phone.waitState(19, 2000);
    }

    @Test
    public void settingsAndRankingSurviveARestart() throws Exception {
        phone = Phone.toTitle(true);
        // A first start finds no store: the defaults stand and a record is written.
        assertEquals(1, phone.flag(21));
        // Defaults: sound on, and 500000 as the endless table's first score.
        assertEquals(500000, phone.getInt("highScoreTable", 2, 0, 0));
        assertEquals(1, savedSoundByte());
        ((int[][][]) phone.get("highScoreTable"))[1][4] = new int[] {12345, 4, 99};
        phone.press(Phone.SELECT);
        phone.waitState(8, 2000);
        phone.press(Phone.LEFT_SOFT);
        assertEquals(0, phone.flag(21));
        phone.close();

        phone = Phone.toTitle(true);
        assertEquals(0, phone.flag(21));
        // The second start reads both the sound setting and the planted entry back from the
        // record.
        assertArrayEquals(new int[] {12345, 4, 99}, ((int[][][]) phone.get("highScoreTable"))[1][4]);
    }

    @Test
    public void hidingPausesAndConfirmResumesWithTheMusic() throws Exception {
        toMenu(true);
        phone.set("currentMusicId", Integer.valueOf(1));
        Display display = Display.getDisplay(phone.midlet);
        Displayable canvas = display.getCurrent();
        // Making a form current hides the canvas, as the host would.
        display.setCurrent(new Form(""));
        phone.waitFor("waitingForResume", Boolean.TRUE, 2000);
        assertTrue((Boolean) phone.get("resumeMusic"));
        display.setCurrent(canvas);
        phone.press(Phone.DOWN);
        // While waiting to resume, Down is ignored and the cursor stays on item 0.
        assertEquals(0, phone.flag(19));
        phone.press(Phone.SELECT);
        // Confirm only resumes, staying on the main menu, and keys act again after it.
        assertFalse((Boolean) phone.get("waitingForResume"));
        assertEquals(8, phone.state());
        phone.press(Phone.DOWN);
        assertEquals(1, phone.flag(19));

        // The clear and lose tunes are not resumed.
        phone.set("currentMusicId", Integer.valueOf(10));
        phone.call("hideNotify");
        assertFalse((Boolean) phone.get("resumeMusic"));
    }

    /** The first byte of the game's save record: the sound flag. */
    private static int savedSoundByte() throws Exception {
        return Phone.savedRecord()[0];
    }
}
