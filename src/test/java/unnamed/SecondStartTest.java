/*
 * Checks that settings saved to a file by one run are read by the next. main runs a first start in
 * a separate JVM with its own user.home, answers no to the sound question, and exits with 0 only
 * if sound ended off. The test then starts again in this JVM on the same home, and expects the
 * save loaded and the question skipped.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class SecondStartTest {
    /** The first start, in a JVM of its own: sound off, then the game is left. */
    public static void main(String[] args) {
        Game.start("test", "en", "--rms", "file");
        Game.waitUntil("the sound question", () -> Game.showing(3));
        Game.open(19);
        System.exit(QuestCanvas.soundPlayer.enabled ? 1 : 0);
    }

    @Test
    public void readsTheSavedSettingsAndSkipsTheQuestion() throws Exception {
        File home = Files.createTempDirectory("saves").toFile();
        // The child gets this JVM's class path, so it finds the same classes, and inheritIO puts
        // its output in the test log.
        Process first = new ProcessBuilder("java", "-Duser.home=" + home, "-cp", System.getProperty("java.class.path"),
                SecondStartTest.class.getName()).inheritIO().start();
        assertEquals("the first start ran", 0, first.waitFor());

        // user.home is switched before the start, so file storage reads the folder the child
        // wrote.
        System.setProperty("user.home", home.getPath());
        Game.start("test", "en", "--rms", "file");
        assertTrue(QuestCanvas.saveLoaded);
        Game.waitUntil("the splash screens", () -> SequenceScreen.mode == 1);
        assertEquals("no sound question", 0, SequenceScreen.sequence[0]);
        Game.waitUntil("the main menu", () -> SequenceScreen.mode == 4);
        assertFalse("sound stays off", QuestCanvas.soundPlayer.enabled);
        assertEquals("English read back", 1, QuestCanvas.language);
    }
}
