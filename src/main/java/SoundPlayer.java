import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The screen shown before the game, which asks whether to play with sound, and the screen shown
 * after it. The game's run loop passes the confirm and back keys in and asks for the result.
 */
final class SoundPlayer {

    // The game draws on a 128x128 screen from the top left corner, so these screens keep to it
    private static final int SCREEN_SIZE = 128;

    // How long the closing screen stays up, in milliseconds
    private static final long CLOSING_TIME = 2000L;

    // 0 while the prompt waits, then 1 (sound on) or 2 (sound off), then 3 or 4 once applied
    private static int choice = 0;
    private static long closingStart = 0L;
    private static boolean closed = false;

    // A key ends the closing screen once it shows, and answers the prompt before that
    static void pressConfirm() {
        // A key answers the prompt only while choice is 0; after that it can only end the closing
        // screen.
        if (choice == 0) {
            choice = 1;
        } else if (closingStart != 0L) {
            closed = true;
        }
    }

    static void pressBack() {
        if (choice == 0) {
            choice = 2;
        } else if (closingStart != 0L) {
            closed = true;
        }
    }

    static int getChoice() {
        int result = choice;
        // Each answer is reported once as 1 or 2; adding 2 marks it applied, so later calls return
        // 3 or 4.
        if (choice == 1 || choice == 2) {
            choice += 2;
        }
        return result;
    }

    /**
     * Runs the closing screen one step. Returns the milliseconds it has left, 0 when it is over.
     */
    static int update(boolean counting) {
        long now = System.currentTimeMillis();
        // The start follows the clock until counting is true, so the two seconds count from the
        // first counting call. Example: counting from 5000 leaves 2000, at 6500 leaves 500, at
        // 7000 it is over.
        if (closingStart == 0L || !counting) {
            closingStart = now;
        }
        // A key or shutdown ends the screen at once, whatever time is left.
        if (closed || now - closingStart >= CLOSING_TIME) {
            return 0;
        }
        return (int) (CLOSING_TIME - (now - closingStart));
    }

    static void drawFirstScreen(Graphics g, int width, int height) {
        clear(g, width, height);
        g.drawString("\u5f00\u542f\u58f0\u97f3\u5417?", SCREEN_SIZE / 2, SCREEN_SIZE / 2 - 8, Graphics.TOP | Graphics.HCENTER);
        g.drawString("\u662f", 4, SCREEN_SIZE - 2, Graphics.BOTTOM | Graphics.LEFT);
        g.drawString("\u5426", SCREEN_SIZE - 4, SCREEN_SIZE - 2, Graphics.BOTTOM | Graphics.RIGHT);
    }

    static void drawSecondScreen(Graphics g, int width, int height) {
        clear(g, width, height);
        g.drawString("\u8c22\u8c22\u4f7f\u7528", SCREEN_SIZE / 2, SCREEN_SIZE / 2 - 8, Graphics.TOP | Graphics.HCENTER);
    }

    static void shutdown() {
        closed = true;
    }

    private static void clear(Graphics g, int width, int height) {
        g.setColor(0);
        g.fillRect(0, 0, width, height);
        g.setColor(0xffffff);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
    }
}
