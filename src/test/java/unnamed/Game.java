package unnamed;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.microemu.app.Headless;

/**
 * Runs the MIDlet in MicroEmulator's headless runner inside the test's JVM (each test class gets a
 * JVM of its own) and works its canvas as a player would.
 */
final class Game {
    /**
     * Negative codes are the game keys as the canvas receives them. Digits and # are sent as their
     * characters.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    static final int POUND = 35;

    /** Starts the game with src/test/resources/{jad}.jad and the phone locale, plus runner options. */
    static void start(String jad, String locale, String... options) {
        // Set before the runner starts, so the MIDlet reads this locale.
        System.setProperty("microedition.locale", locale);
        String[] args = new String[options.length + 4];
        System.arraycopy(options, 0, args, 0, options.length);
        // The MIDlet runs on the test's own classes; a separate loader would give it other copies
        // of QuestCanvas, and the statics read here would never change.
        args[options.length] = "--usesystemclassloader";
        args[options.length + 1] = "--propertiesjad";
        args[options.length + 2] = "src/test/resources/" + jad + ".jad";
        args[options.length + 3] = "com.ixtatec.jewelq2.JewelQuest2";
        Headless.main(args);
        // Headless.main can return before the game has loaded.
        waitUntil("the game has loaded", () -> QuestCanvas.gameReady);
    }

    /** Whether the menu screen shows sequence id, loaded. */
    static boolean showing(int id) {
        // sequence stays null until the first menu loads.
        return SequenceScreen.sequence != null && SequenceScreen.sequence[0] == id && !SequenceScreen.loading;
    }

    /** A first start in English answered with Yes, up to the main menu. */
    static void startToMenu() {
        start("test", "en");
        waitUntil("the sound question", () -> showing(3));
        press(FIRE);
        waitUntil("the splash screens", () -> SequenceScreen.mode == 1 && !SequenceScreen.loading);
        press(FIRE);
        press(FIRE);
        waitUntil("the main menu", () -> SequenceScreen.mode == 4 && showing(0));
    }

    /** Holds the key for one frame of the game loop, then lets the game run a few frames. */
    static void press(int key) {
        hold(key);
        frames(5);
    }

    /** Holds the key for one frame and returns at once. */
    static void hold(int key) {
        QuestCanvas canvas = QuestCanvas.instance;
        // Keys are delivered under the canvas lock so they land between frames.
        synchronized (canvas) {
            canvas.keyPressed(key);
        }
        // The key is released only after the loop has read the press, so the press lasts at least
        // one frame.
        waitUntil("the key press is read", () -> InputCanvas.pressedKeys == 0);
        synchronized (canvas) {
            canvas.keyReleased(key);
        }
        waitUntil("the key release is read", () -> InputCanvas.releasedKeys == 0);
    }

    static void press(int... keys) {
        for (int key : keys) {
            press(key);
        }
    }

    /** Types a digit the given number of times in a row (multi-tap). */
    static void tap(int digit, int times) {
        for (int i = 0; i < times; i++) {
            // Taps follow each other with no frames between, and frames come only after the last,
            // so they form one multi-tap run.
            hold('0' + digit);
        }
        frames(5);
    }

    /** Enters a debug code: # and its four digits. */
    static void code(int digits) {
        press(POUND);
        for (char digit : String.valueOf(digits).toCharArray()) {
            // The char widens to its character code; for example '2' is sent as 50.
            press(digit);
        }
    }

    /** The text ids of the current menu's entries. */
    static java.util.List<Integer> entries() {
        java.util.List<Integer> texts = new java.util.ArrayList<>();
        // sequence[5] is the entry count. Entries start at index 7, four values each with the text
        // id first, so entry 2's id is at index 15.
        for (int i = 0; i < SequenceScreen.sequence[5]; i++) {
            texts.add((int) SequenceScreen.sequence[7 + i * 4]);
        }
        return texts;
    }

    static void frames(int n) {
        try {
            // Two frame times per frame plus 20 ms. With a frameTime of 50, frames(5) sleeps 520
            // ms.
            Thread.sleep(n * 2L * QuestCanvas.frameTime + 20);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!between(condition)) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            try {
                Thread.sleep(2); // a held key is let go in the frame after it was read
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Whether the condition holds between two frames of the game loop. */
    private static boolean between(BooleanSupplier condition) {
        // Before the canvas exists there is no lock to take.
        if (QuestCanvas.instance == null) {
            return condition.getAsBoolean();
        }
        synchronized (QuestCanvas.instance) {
            return condition.getAsBoolean();
        }
    }

    /** Moves the menu cursor down to the entry showing string id. */
    static void select(int textId) {
        // Gives up after sequence[5] presses of DOWN.
        for (int i = 0; i <= SequenceScreen.sequence[5]; i++) {
            if (SequenceScreen.sequence[7 + SequenceScreen.stepIndex * 4] == textId) {
                return;
            }
            press(DOWN);
        }
        throw new AssertionError("no entry " + textId + " in sequence " + SequenceScreen.sequence[0]);
    }

    /** Moves to the entry showing string id and presses fire. */
    static void open(int textId) {
        select(textId);
        press(FIRE);
    }

    /** The saved game (record 1 of save.dat), read in the order saveGame writes it. */
    static DataInputStream saved() throws Exception {
        // false opens without creating, so this throws when nothing has been saved.
        RecordStore store = RecordStore.openRecordStore("save.dat", false);
        byte[] record = store.getRecord(1);
        store.closeRecordStore();
        return new DataInputStream(new ByteArrayInputStream(record));
    }

    /** What the canvas shows now, painted in full. */
    static int[] screen() {
        return screen(true);
    }

    /** What the canvas shows after a frame painted in full or, as most frames are, only in part. */
    static int[] screen(boolean full) {
        Image image = Image.createImage(QuestCanvas.instance.getWidth(), QuestCanvas.instance.getHeight());
        synchronized (QuestCanvas.instance) {
            // |= keeps a full repaint that is already due. Painting under the lock keeps the game
            // loop from changing state mid-paint.
            QuestCanvas.needsRepaint |= full;
            QuestCanvas.instance.paint(image.getGraphics());
        }
        int[] pixels = new int[image.getWidth() * image.getHeight()];
        image.getRGB(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        return pixels;
    }
}
