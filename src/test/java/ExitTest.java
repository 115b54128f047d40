/*
 * Checks the two ways out of the main menu: the right soft key, and the line-5 screen followed by
 * select. Each way runs on a freshly started MIDlet. The MIDlet and game objects are captured
 * before the exit, because afterwards the checks read fields of objects the display no longer
 * shows.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.microemu.MIDletBridge;

/** Job 13: back on the main menu, or the "more games" link, ends the game and destroys the MIDlet. */
class ExitTest {
    /**
     * Waits up to five seconds until no thread is inside GameCanvas.run. Then it requires the quit
     * flag to be set, the audio to be dropped and the MIDlet's canvas field to be null.
     */
    static void assertEnded(Object midlet, Object game) throws InterruptedException {
        Phone.waitUntil("the game thread to end", 5000, () -> !Phone.gameThreadRuns());
        assertTrue((Boolean) Phone.get(game, "quit"));
        assertNull(Phone.get(game, "audio"), "the sound was stopped and dropped");
        assertNull(Phone.get(midlet, "canvas"), "the MIDlet let go of the canvas and was destroyed");
    }

    @Test
    void backOnTheMainMenuAndTheMoreGamesLinkQuit() throws Exception {
        Phone.start();
        Phone.toMainMenu();
        // Taken before the key press, because the assertions that follow need the objects that
        // were running.
        Object midlet = MIDletBridge.getCurrentMIDlet();
        Object game = Phone.game();
        Phone.press(Phone.SOFT_RIGHT);
        assertEnded(midlet, game);

        Phone.start();
        Phone.toMainMenu();
        midlet = MIDletBridge.getCurrentMIDlet();
        Phone.choose(5);
        assertEquals(13, Phone.i("screenType"));
        // Every picture of the "more games" screen must be loaded before select is pressed on it.
        for (Object picture : (Object[]) Phone.get("moreGamesImages")) {
            assertNotNull(picture, "the pictures /17 /18 /19");
        }
        game = Phone.game();
        Phone.press(Phone.SELECT);
        assertEnded(midlet, game);
    }
}
