/*
 * Pauses a practice race with the right soft key and checks that the clock and the car freeze for
 * a second. Select continues the race and the clock runs again. The left soft key, then down and
 * select, quits back to the main menu.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Job 10: a soft key pauses the race; continue resumes it, quit returns to the menu. */
class PauseTest {
    @Test
    void pauseDialogContinuesAndQuits() throws Exception {
        Phone.start();
        Phone.toMainMenu();
        Phone.startPractice();
        Phone.press(Phone.SOFT_RIGHT);
        assertTrue(Phone.is("holding"));
        int clock = Phone.clock();
        // carState[128] is used here as the car's position, which must not change while paused.
        int position = Phone.car()[128];
        Thread.sleep(1000);
        assertEquals(clock, Phone.clock(), "the clock stands still");
        assertEquals(position, Phone.car()[128], "the car stands still");
        Phone.press(Phone.SELECT);
        assertFalse(Phone.is("holding"), "continue");
        Thread.sleep(1000);
        assertTrue(Phone.clock() > clock, "the race goes on");
        // Left soft key reopens the dialog; down then select picks its second line, which quits.
        Phone.press(Phone.SOFT_LEFT, Phone.DOWN, Phone.SELECT);
        Phone.waitUntil("the menu", 10000, () -> Phone.i("gameState") == 1);
        assertEquals(0, Phone.i("currentMenu"));
    }
}
