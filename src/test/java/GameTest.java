import org.junit.After;
import org.junit.Before;

/** A game on a phone with an empty record store, ended after each test. */
public abstract class GameTest {

    protected Phone phone;

    @Before
    public void newPhone() {
        // The store is wiped before any phone is made, so every test starts as a first run.
        Phone.wipeStore();
    }

    @After
    public void close() throws Exception {
        // A test that fails before making a phone leaves it null.
        if (phone != null) {
            phone.close();
        }
    }

    /** From the start to the main menu, with the sound on or off. */
    protected void toMenu(boolean sound) throws Exception {
        phone = Phone.toTitle(sound);
        // The saved flag replaces the prompt's answer at loading; set it as the test needs.
        ((int[]) phone.get("inputFlags"))[21] = sound ? 1 : 0;
        phone.press(Phone.SELECT);
        phone.waitState(8, 2000);
    }

    /** Fills the player's board with garbage up to row 2, so no landing can clear it again. */
    protected void overflow(int player) throws Exception {
        byte[] board = ((byte[][]) phone.get("board"))[player];
        // Rows 2 to 13 of the 6-wide board become garbage, value 6; rows 0 and 1 stay empty.
        for (int i = 2 * 6; i < 84; i++) {
            board[i] = 6;
        }
    }

    protected void waitMode(int player, int mode, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        // Polls every 5 ms; past the time limit it fails with the last mode seen instead of
        // waiting on.
        while (phone.getInt("modeIndex", player) != mode) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("modeIndex " + phone.getInt("modeIndex", player) + ", expected " + mode);
            }
            Thread.sleep(5);
        }
    }

    /** From the main menu into a course match: confirms the course, skips story and dialogue. */
    protected void menuToCourseMatch() throws Exception {
        phone.press(Phone.SELECT);
        phone.waitState(10, 2000);
        phone.press(Phone.SELECT);
        phone.waitState(13, 2000);
        phone.press(Phone.RIGHT_SOFT);
        phone.waitState(15, 2000);
        // The dialogue can take more than one skip, so the key is pressed until the match, state
        // 37, shows.
        phone.pressUntilState(Phone.RIGHT_SOFT, 37);
    }

    /** In a match: the pause menu's left soft key resumes, its right one returns to the title. */
    protected void pauseMenuResumesOrReturnsToTheTitle() throws Exception {
        phone.press(Phone.LEFT_SOFT);
        phone.waitState(48, 2000);
        // Left soft resumes to the match, state 37; right soft returns to the title, state 6.
        phone.press(Phone.LEFT_SOFT);
        phone.waitState(37, 2000);
        phone.press(Phone.LEFT_SOFT);
        phone.waitState(48, 2000);
        phone.press(Phone.RIGHT_SOFT);
        phone.waitState(6, 2000);
    }
}
