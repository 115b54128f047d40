/*
 * Checks the set-up screen, where bytes 81 to 83 of the settings hold the tyre, gear and wing
 * choices and each choice steps one of them. Starting the race copies them to bytes 64 to 66 and
 * turns them into physics values. A later set-up screen reloads them from there.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** Job 6: the set-up screen cycles tyres, gears and wing, which set the race physics and are kept. */
class SetupTest {
    @Test
    void setUpChoicesReachTheRaceAndAreKept() throws Exception {
        Phone.start();
        Phone.toMainMenu();
        Phone.choose(0);
        // Screen type 6 is the set-up screen.
        Phone.press(Phone.SELECT);
        assertEquals(6, Phone.i("screenType"));
        byte[] s = Phone.settings();
        // These bytes start at tyres 0, gears 0 and wing 1.
        assertEquals("[0, 0, 1]", "[" + s[81] + ", " + s[82] + ", " + s[83] + "]");
        Phone.choose(0);
        Phone.choose(0);
        assertEquals(2, s[81], "tyres go round");
        assertEquals("Duros", Phone.lines().get(0));
        Phone.choose(2);
        assertEquals(1, s[82]);
        assertEquals("Largas", Phone.lines().get(2));
        Phone.choose(4);
        assertEquals(2, s[83]);
        Phone.choose(6);
        Phone.waitUntil("the race", 15000, () -> Phone.i("gameState") == 2);
        assertEquals("[2, 1, 2]", "[" + s[64] + ", " + s[65] + ", " + s[66] + "]", "saved for the next race");
        // Hard tyres are value 2, which sets this drift factor, and each lap adds 1 to the drift.
        assertEquals(272, Phone.i("driftFactor"), "hard tyres");
        assertEquals(1, Phone.i("driftPerLap"));
        assertEquals(1, Phone.i("gears"), "long gears");
        assertEquals(236, Phone.i("wingPushFactor"), "high wing");
        assertEquals(232, Phone.i("wingSpeedFactor"));

        Phone.waitUntil("the start", 15000, () -> Phone.i("phase") >= 1);
        // Soft-left, down, then select leave the running race for the menu.
        Phone.press(Phone.SOFT_LEFT, Phone.DOWN, Phone.SELECT);
        Phone.waitUntil("the menu", 10000, () -> Phone.i("gameState") == 1);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.choose(0);
        Phone.press(Phone.SELECT);
        assertEquals("[2, 1, 2]", "[" + s[81] + ", " + s[82] + ", " + s[83] + "]", "the next set-up starts from them");
    }
}
