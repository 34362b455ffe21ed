/*
 * Checks that More games stops the game loop and asks the host to open the info URL. MicroEmulator
 * reports such platform requests through Message, so a listener collects each message text.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.microemu.app.ui.Message;

public class MoreGamesTest {
    @Test
    public void moreGamesAsksThePhoneForTheInfoUrlThenEnds() {
        // Synchronized because the listener may add from another thread while the test reads the
        // list.
        List<String> messages = Collections.synchronizedList(new ArrayList<>());
        Message.addListener((level, title, text, throwable) -> messages.add(text));
        Game.startToMenu();
        Game.select(21);
        // The key goes straight to the canvas rather than through Game.press, because the game
        // loop ends right after it.
        QuestCanvas.instance.keyPressed(Game.FIRE);
        Game.waitUntil("the game loop ends", () -> QuestCanvas.thread == null);
        Game.waitUntil("the host is asked for a URL", () -> !messages.isEmpty());
        assertEquals("MIDlet requests that the device handle the following URL: http://localhost/test-more-games",
                messages.get(0));
    }
}
