import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: creates the game canvas once and shows it. quit() and exitApp() both end the MIDlet.
 */
public final class Fever extends MIDlet {

    private GameCanvas canvas;

    protected void startApp() {
        // startApp runs again on every resume; the canvas is kept with its state and is only made
        // current again.
        if (canvas == null) {
            canvas = new GameCanvas(this);
            // The host calls a new screen's showNotify before it makes that screen current, and
            // GameCanvas.showNotify calls serviceRepaints, which fails while no screen is current.
            // An empty screen is made current first so that the canvas is never the first one.
            Display.getDisplay(this).setCurrent(new Form(""));
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    // The host pauses the MIDlet (its window is minimised, say): the game's run loop pauses the
    // game on its next frame, as hiding the canvas does, and moves on to the state to resume in.
    protected void pauseApp() {
        GameCanvas.inputFlags[16] = 1;
    }

    protected void destroyApp(boolean unconditional) {
    }

    void quit() {
        exitApp();
    }

    void exitApp() {
        // notifyDestroyed does not call destroyApp itself, so it is called first; true means it
        // may not refuse.
        destroyApp(true);
        notifyDestroyed();
    }
}
