/*
 * Holds left during practice, then hides the canvas by showing a Form. It checks that every player
 * is closed, that the input flags are cleared, that the pause dialog is entered and that
 * frameIndex stops. Showing the canvas again must restart the loop and produce a repaint, counted
 * by Phone's repaint listener. Select on the pause dialog then lets the clock run.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import org.junit.jupiter.api.Test;

/** Job 12: hiding the canvas stops the sound, drops held keys and suspends the race; showing it redraws and goes on. */
class HideShowTest {
    @Test
    void hidingSuspendsAndShowingGoesOn() throws Exception {
        Phone.start();
        Phone.toMainMenu();
        Phone.startPractice();
        // The canvas is kept here so that it can be shown again after the Form.
        Displayable canvas = Phone.display().getCurrent();
        Phone.display().keyPressed(Phone.LEFT);
        // The pause gives the game time to register the key as held, so the cleared flags really
        // show a drop.
        Thread.sleep(200);
        Phone.display().setCurrent(new Form("call"));
        Phone.waitUntil("hidden", 3000, () -> Phone.is("hidden") && Phone.is("holding"));
        for (Object player : (Object[]) Phone.get(Phone.get("audio"), "players")) {
            assertEquals(null, player, "the sound stops: every player is closed");
        }
        assertEquals("[0, 0, 0, 0, 0]", java.util.Arrays.toString((int[]) Phone.get("inputFlags")), "held keys are dropped");
        assertTrue(Phone.is("holding"), "the race is suspended in its pause dialog");
        // frameIndex must not move in half a second while the canvas is hidden.
        int frame = Phone.i("frameIndex");
        Thread.sleep(500);
        assertEquals(frame, Phone.i("frameIndex"), "the game loop waits");
        // Releasing while hidden means no key is held when the canvas returns.
        Phone.display().keyReleased(Phone.LEFT);

        // The repaint count is taken before the canvas is shown, so the later wait only succeeds
        // on a new redraw.
        int painted = Phone.frames;
        Phone.display().setCurrent(canvas);
        Phone.waitUntil("the loop again", 3000, () -> Phone.i("frameIndex") > frame);
        Phone.waitUntil("a redraw", 3000, () -> Phone.frames > painted);
        int clock = Phone.clock();
        Phone.press(Phone.SELECT);
        Thread.sleep(1000);
        assertTrue(Phone.clock() > clock, "continue: the race goes on");
    }
}
