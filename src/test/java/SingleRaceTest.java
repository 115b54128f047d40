/*
 * Drives a one-lap race against seven computer cars and checks the phases, a rear-end collision,
 * overtaking, every car finishing and a saved lap record. A daemon watcher thread polls the game
 * every 20 ms and adds labels to a shared set. The test thread brakes and steers into the path of
 * the nearest car behind until a collision is seen, then hands over to automatic driving.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;
import java.util.TreeSet;
import org.junit.jupiter.api.Test;

/** Job 8: a one-lap race against seven computer cars, to the total-time screen, the results and a new record. */
class SingleRaceTest {
    /**
     * Labels seen so far, such as "phase 1", "sound 5", "collision" and "overtaking", filled by
     * the watcher thread.
     */
    static final Set<String> seen = new TreeSet<String>();

    /** Running order by distance driven (field 3), as car slot numbers. */
    static String order(int[] car) {
        StringBuilder order = new StringBuilder();
        for (int place = 0; place < 8; place++) {
            int best = -1;
            for (int k = 0; k < 8; k++) {
                if (order.indexOf("" + k) < 0 && (best < 0 || car[k * 18 + 3] > car[best * 18 + 3])) {
                    best = k;
                }
            }
            order.append(best);
        }
        return order.toString();
    }

    static void watch() {
        Thread watcher = new Thread(() -> {
            String last = null;
            while (true) {
                try {
                    if (Phone.i("gameState") == 2) {
                        int[] car = Phone.car();
                        seen.add("phase " + Phone.i("phase"));
                        seen.add("sound " + Phone.sound());
                        if (Phone.i("bumpType") != 0) {
                            seen.add("collision");
                        }
                        String order = order(car);
                        // An overtaking counts only while phase is 1 and the running order differs
                        // from the previous poll.
                        if (Phone.i("phase") == 1 && last != null && !order.equals(last)) {
                            seen.add("overtaking");
                        }
                        last = order;
                    }
                    Thread.sleep(20);
                } catch (Throwable e) {
                    return;
                }
            }
        });
        // As a daemon, the thread does not keep the JVM alive after the test.
        watcher.setDaemon(true);
        watcher.start();
    }

    @Test
    void oneLapRaceToTheResultsAndANewRecord() throws Exception {
        Phone.start();
        Phone.toMainMenu();
        Phone.choose(3);
        // Two steps take the laps from 3 through 5 to 1.
        Phone.choose(1);
        Phone.choose(1);
        assertEquals(1, Phone.settings()[2], "one lap");
        Phone.press(Phone.SOFT_RIGHT);
        byte[] s = Phone.settings();
        s[4] = s[5] = (byte) 0xff;
        Phone.choose(1);
        s[3] = 1; // from pole, so that braking at the start brings the cars behind into the player
        Phone.press(Phone.SELECT);
        watch();
        Phone.waitUntil("the race", 15000, () -> Phone.i("gameState") == 2);
        assertEquals(1, s[76], "race mode 1");
        // A snapshot of the start positions, so each car's field 2 can later be shown to have
        // grown.
        int[] start = Phone.car().clone();
        Phone.waitUntil("the start", 15000, () -> Phone.i("phase") >= 1);
        Phone.display().keyPressed(Phone.DOWN);
        // Braking lasts at most 8 seconds if no collision comes.
        long braking = System.currentTimeMillis() + 8000;
        int held = 0;
        while (!seen.contains("collision") && System.currentTimeMillis() < braking) {
            int[] car = Phone.car();
            int nearest = -1;
            // The loop visits the seven computer slots, offsets 0 to 108; the player's record
            // starts at 126, so field 3 of the player is at index 129.
            for (int k = 0; k < 126; k += 18) {
                int behind = car[129] - car[k + 3];
                // The nearest car is the one furthest along among the cars 0 to 120<<8 behind the
                // player.
                if (behind >= 0 && behind < 120 << 8 && (nearest < 0 || car[k + 3] > car[nearest + 3])) {
                    nearest = k;
                }
            }
            // The player steers toward that car when the two are more than 4000 apart sideways.
            // For example, a car at 10000 against a player at 5000 gives RIGHT, since 10000 >
            // 9000.
            int want = nearest < 0 ? 0 : car[nearest] > car[126] + 4000 ? Phone.RIGHT : car[nearest] < car[126] - 4000 ? Phone.LEFT : 0;
            held = Phone.steer(held, want);
            Thread.sleep(30);
        }
        // Steering and the brake are released before automatic driving takes over.
        Phone.steer(held, 0);
        Phone.display().keyReleased(Phone.DOWN);
        assertTrue(seen.contains("collision"), "the braking player is hit by a car from behind");
        Phone.drive();
        for (int car = 0; car < 126; car += 18) {
            assertTrue(Phone.car()[car + 2] > start[car + 2], "computer car " + car / 18 + " drives");
        }
        Phone.waitUntil("the finish", 200000, () -> Phone.i("phase") >= 3);
        Phone.stopDriving();
        // Phase 5 with an expired timer is the total-time screen.
        Phone.waitUntil("the total time", 120000, () -> Phone.i("phase") == 5 && Phone.is("timerExpired"));
        assertEquals(8, Phone.i("finishCount"), "every car finished");
        int lap = Phone.record(0);
        assertTrue(lap < 0xffff && lap > 0, "the lap is the new record: " + lap);
        Phone.press(Phone.SELECT);
        Phone.waitUntil("the results", 5000, () -> Phone.i("phase") == 6);
        Phone.waitUntil("the menu", 15000, () -> Phone.i("gameState") == 1);
        // The buffer reads the stored record "S" straight from the store, apart from the live
        // settings array.
        byte[] saved = new byte[86];
        Phone.call("readRecord", "S", saved);
        assertEquals(lap, Phone.record(0));
        assertEquals(s[4], saved[4], "the record was saved");
        assertTrue(seen.containsAll(java.util.Arrays.asList("phase 0", "phase 1", "phase 3", "phase 5", "phase 6", "sound 5", "overtaking")), seen.toString());
    }
}
