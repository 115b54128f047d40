/*
 * Plays a full championship from the main menu and checks the log of races and the points. First
 * the laps are set to one, then the championship set-up screen is opened. A background steering
 * thread from Phone keeps the car on the road. A polling loop presses select on timed menus and
 * result phases, and records each new mode and track pair it sees. The settings array is read
 * live, so the log, the points sum and bytes 62 and 63 all show the game's own state.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

/** Job 9: qualifying and a race on each track, points, the next track, and the final standings. */
class ChampionshipTest {
    /**
     * Adds the eight bytes at indexes 44 to 51, which RaceRulesTest shows are the cars'
     * championship points. For example, two races of 10+8+6+5+4+3+2+1 give 78.
     */
    static int points(byte[] s) {
        int sum = 0;
        for (int k = 44; k < 52; k++) {
            sum += s[k];
        }
        return sum;
    }

    @Test
    void championshipRunsToTheFinalStandings() throws Exception {
        Phone.start();
        Phone.toMainMenu();
        Phone.choose(3);
        // The laps line cycles 3, 5, 1, so two selections leave one lap, which matches the "laps
        // 1" in the expected log.
        Phone.choose(1);
        Phone.choose(1);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.choose(2);
        assertEquals(8, Phone.i("currentMenu"));
        byte[] s = Phone.settings();
        // Byte 62 is zero before the championship starts and must be zero again once it ends.
        assertEquals(0, s[62]);
        s[62] = 1; // the test starts from the second of the three open tracks
        Phone.drive();
        List<String> races = new ArrayList<String>();
        // The loop is capped at ten minutes so that a stuck race fails the test instead of hanging
        // it.
        long end = System.currentTimeMillis() + 600000;
        // The loop stops once the game is back in menu mode on menu 9 or 10.
        while (!(Phone.i("gameState") == 1 && (Phone.i("currentMenu") == 9 || Phone.i("currentMenu") == 10))) {
            assertTrue(System.currentTimeMillis() < end, "the championship ends: " + races);
            // Keys are only pressed once the menu's timer has expired, because earlier presses are
            // not asserted to do anything.
            if (Phone.i("gameState") == 1 && Phone.i("menuMode") == 1 && Phone.is("timerExpired")) {
                int menu = Phone.i("currentMenu");
                if (menu == 8) {
                    Phone.press(Phone.SELECT);
                } else if (menu == 14) {
                    Phone.choose(6);
                }
            } else if (Phone.i("gameState") == 2) {
                String race = "mode " + s[76] + " track " + s[77];
                // An entry is only added when the mode or track differs from the last one, so the
                // many polls during one race give a single entry. The points are taken when the
                // race is first seen, so "points 39" after track 1 is one race's 10+8+6+5+4+3+2+1.
                if (races.isEmpty() || !races.get(races.size() - 1).startsWith(race)) {
                    races.add(race + " laps " + s[85] + " points " + points(s));
                }
                int phase = Phone.i("phase");
                // Phases 5, 6 and 7 wait for a select once their timer expires; without this press
                // the loop would never reach the next track.
                if ((phase == 5 || phase == 6 || phase == 7) && Phone.is("timerExpired")) {
                    Phone.press(Phone.SELECT);
                }
            }
            Thread.sleep(100);
        }
        Phone.stopDriving();
        assertEquals("[mode 3 track 1 laps 1 points 0, mode 2 track 1 laps 1 points 0, "
                + "mode 3 track 2 laps 1 points 39, mode 2 track 2 laps 1 points 39]", races.toString());
        // 78 is two championship races of 39 points each.
        assertEquals(78, points(s), "10+8+6+5+4+3+2+1 points in each race");
        assertEquals(0, s[62], "the championship is over");
        assertEquals(0, s[63]);
    }
}
