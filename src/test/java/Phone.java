import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game in MicroEmulator without a window, inside the test JVM, and plays it through
 * the live canvas: keys go to keyPressed/keyReleased, state is read by reflection on the class
 * the emulator loaded.
 */
final class Phone {

    /**
     * Key codes as the canvas receives them in keyPressed and keyReleased.
     */
    static final int SELECT = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    final MIDlet midlet;
    final Object canvas;

    private Phone(MIDlet midlet, Object canvas) {
        this.midlet = midlet;
        this.canvas = canvas;
    }

    /** Wipes the record store, so the game starts as on a new phone. */
    static void wipeStore() {
        File[] suites = new File(System.getProperty("user.home"), ".microemulator").listFiles();
        // listFiles gives null for a missing folder, so a first run wipes nothing and does not
        // fail. Only files one level down are deleted; folders stay.
        for (int i = 0; suites != null && i < suites.length; i++) {
            File[] files = suites[i].listFiles();
            for (int j = 0; files != null && j < files.length; j++) {
                files[j].delete();
            }
        }
    }

    /** The game's save record, as the record store holds it now. */
    static byte[] savedRecord() throws Exception {
        // Opens the first store listed. listRecordStores gives null when no store exists yet, so
        // this needs a save to have been written. Record IDs start at 1, so record 1 is the first
        // one added.
        RecordStore store = RecordStore.openRecordStore(RecordStore.listRecordStores()[0], false);
        try {
            return store.getRecord(1);
        } finally {
            store.closeRecordStore();
        }
    }

    /** Starts the MIDlet; the sound prompt is then showing. */
    static Phone start() throws Exception {
        // "--rms file" keeps the record store in files, which is what wipeStore deletes.
        Headless.main(new String[] {"--rms", "file", "Fever"});
        MIDlet midlet = null;
        Object canvas = null;
        // Polls up to 200 times 50 ms, about 10 s, because the MIDlet starts on another thread and
        // builds its canvas later.
        for (int i = 0; i < 200 && canvas == null; i++) {
            midlet = MIDletBridge.getCurrentMIDlet();
            // Until the game is up, the current MIDlet may be absent or another one, so it is
            // checked by class name.
            if (midlet != null && midlet.getClass().getName().equals("Fever")) {
                Field f = midlet.getClass().getDeclaredField("canvas");
                f.setAccessible(true);
                canvas = f.get(midlet);
            }
            if (canvas == null) {
                Thread.sleep(50);
            }
        }
        if (canvas == null) {
            throw new IllegalStateException("the game did not start");
        }
        return new Phone(midlet, canvas);
    }

    /** Starts the game, answers the sound prompt (sound on or off) and waits for the title. */
    static Phone toTitle(boolean sound) throws Exception {
        Phone phone = start();
        // Left soft answers sound on, right soft sound off. The 20 s wait covers loading.
        phone.press(sound ? LEFT_SOFT : RIGHT_SOFT);
        phone.waitState(6, 20000);
        return phone;
    }

    void press(int key) throws Exception {
        call("keyPressed", key);
        // Held for less than the match's 100 ms key repeat, and longer than a frame.
        Thread.sleep(70);
        call("keyReleased", key);
        Thread.sleep(120);
    }

    void press(int key, int times) throws Exception {
        for (int i = 0; i < times; i++) {
            press(key);
        }
    }

    /**
     * Presses the key until the state is reached. While a dialogue line types out, every other
     * frame is a drawing state that reads no key, so a press can go unseen, as on the phone.
     */
    void pressUntilState(int key, int state) throws Exception {
        // At most 10 presses. If the state is still not reached, waitState gives it 2 s more and
        // then fails.
        for (int i = 0; i < 10 && state() != state; i++) {
            press(key);
        }
        waitState(state, 2000);
    }

    int flag(int slot) throws Exception {
        return ((int[]) get("inputFlags"))[slot];
    }

    int state() throws Exception {
        // Slot 17 of inputFlags holds the game state.
        return flag(17);
    }

    void waitState(int state, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (state() != state) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("state " + state() + ", expected " + state);
            }
            Thread.sleep(20);
        }
    }

    /** Waits until the named field of the canvas holds the value. */
    void waitFor(String name, Object value, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        // The value must not be null. It is compared by equals, so pass boxed values such as
        // Boolean.TRUE.
        while (!value.equals(get(name))) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError(name + " is " + get(name) + ", expected " + value);
            }
            Thread.sleep(20);
        }
    }

    Object get(String name) throws Exception {
        return field(name).get(canvas);
    }

    /**
     * Each index goes one array level down: getInt("colorCount", 0) reads colorCount[0]. With no
     * index, the field itself must be a Number.
     */
    int getInt(String name, int... index) throws Exception {
        Object value = get(name);
        for (int i = 0; i < index.length; i++) {
            value = Array.get(value, index[i]);
        }
        return ((Number) value).intValue();
    }

    void set(String name, Object value) throws Exception {
        field(name).set(canvas, value);
    }

    Object call(String name, Object... args) throws Exception {
        // Takes the first declared method with this name and argument count, so overloads of equal
        // length are not told apart. Inherited methods are not found.
        for (Method m : canvas.getClass().getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(canvas, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** True once the MIDlet has ended and the emulator went back to its launcher. */
    boolean ended() {
        // Compared by identity, so any other current MIDlet, or none, counts as ended.
        return MIDletBridge.getCurrentMIDlet() != midlet;
    }

    void waitEnded(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!ended()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the MIDlet did not end");
            }
            Thread.sleep(20);
        }
    }

    /** Ends the game loop and the closing screen, so that the next test starts alone. */
    void close() throws Exception {
        if (!ended()) {
            ((int[]) get("inputFlags"))[0] = 1;
            long end = System.currentTimeMillis() + 5000;
            while (!ended() && System.currentTimeMillis() < end) {
                Thread.sleep(50);
            }
        }
    }

    private Field field(String name) throws Exception {
        // Only fields declared by the canvas's own class are found, not inherited ones.
        Field f = canvas.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
