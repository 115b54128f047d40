/*
 * Starts a practice race and checks mode 0 and that no other cars are present. It then checks that
 * the car speeds up by itself, that down brakes and that left steers, all by reading carState. The
 * steering thread drives one lap, and the pause dialog then leaves for the menus.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Job 7: practice alone; the car speeds up by itself, brakes and steers; the clock and laps run; leaving through the pause dialog. */
class PracticeTest {
    @Test
    void practiceDrivesAndLeavesThroughThePauseDialog() throws Exception {
        Phone.start();
        Phone.toMainMenu();
        Phone.startPractice();
        assertEquals(0, Phone.settings()[76], "race mode 0");
        // Slots are 18 ints apart, and offset 6 holds a car id. The seven slots at 0 to 108 must
        // all hold -1.
        for (int car = 0; car < 126; car += 18) {
            assertEquals(-1, Phone.car()[car + 6], "no other cars");
        }
        // carState[141] is compared as the speed; the two-second sleep lets it rise with no key
        // held.
        int speed = Phone.car()[141];
        Thread.sleep(2000);
        assertTrue(Phone.car()[141] > speed, "the car speeds up by itself");
        speed = Phone.car()[141];
        Phone.hold(Phone.DOWN, 1000);
        assertTrue(Phone.car()[141] < speed, "down brakes");
        int x = Phone.car()[126];
        Phone.hold(Phone.LEFT, 600);
        assertTrue(Phone.car()[126] != x, "left steers");
        int clock = Phone.clock();
        Thread.sleep(1000);
        assertTrue(Phone.clock() > clock, "the clock runs");

        Phone.drive();
        // carState[134] counts laps. The steering thread keeps the car on the road, and the wait
        // is allowed up to 150 seconds.
        Phone.waitUntil("a lap", 150000, () -> Phone.car()[134] >= 1);
        // The steering thread is stopped so that it holds no key while the pause dialog is used.
        Phone.stopDriving();

        Phone.press(Phone.SOFT_LEFT);
        assertTrue(Phone.is("holding"), "the pause dialog");
        Phone.press(Phone.DOWN, Phone.SELECT);
        Phone.waitUntil("the menu", 10000, () -> Phone.i("gameState") == 1);
    }
}
