/*
 * Tests buildResults, the qualifying grid and the car sprites directly on one parked practice
 * race. Writing carState, the settings and a few fields sets up each case. The tests then call the
 * game's methods by reflection and read carOrder, the points bytes and the stored record.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The rules under the race results: the ranking and points of buildResults, the record, and the grid. */
class RaceRulesTest {
    @BeforeAll
    static void raceParked() throws Exception {
        Phone.start();
        Phone.toMainMenu();
        Phone.choose(1);
        Phone.press(Phone.SELECT);
        Phone.waitUntil("the race", 15000, () -> Phone.i("gameState") == 2);
        Phone.park();
    }

    @Test
    void resultsRankByTimeAndAwardChampionshipPoints() throws Exception {
        // The live carState array: for slot k, the car id is at k*18+6 and its time at k*18+17.
        int[] car = Phone.car();
        // Sorted, these times give 650 (car 5), 700 (car 1), 700 (car 3), 800 (car 2), 900 (car
        // 0), 950 (car 6), 1000 (car 4) and 1200 (car 7). The tie at 700 puts slot 1 before slot
        // 3.
        int[] times = {900, 700, 800, 700, 1000, 650, 950, 1200};
        for (int k = 0; k < 8; k++) {
            car[k * 18 + 6] = k;
            car[k * 18 + 17] = times[k];
        }
        byte[] s = Phone.settings();
        // Mode 2 is the mode in which points are added.
        s[76] = 2;
        // Car 0 starts with 1 point. It finishes fifth for 4 more, which gives the 5 in the
        // expected bytes.
        Phone.set("championshipPoints", new byte[] {1, 0, 0, 0, 0, 0, 0, 0});
        // A best lap of 600 is slower than the record of 500, so the call reports no new record.
        Phone.set("trackRecord", 500);
        Phone.set("bestLapTime", 600);
        assertFalse((Boolean) Phone.call("buildResults", 0, false), "no new record");
        int[] order = (int[]) Phone.get("carOrder");
        // carOrder holds pairs of car id and time, so the ids are at the even indexes.
        assertEquals("[5, 1, 3, 2, 0, 6, 4, 7]", Arrays.toString(new int[] {order[0], order[2], order[4], order[6], order[8],
                order[10], order[12], order[14]}), "fastest first; on a tie the lower slot");
        assertEquals(650, order[1], "the winner's time");
        // The second place is 700 - 650 = 50 behind.
        assertEquals(50, order[3], "the others' gaps to it");
        assertArrayEquals(new byte[] {5, 8, 5, 6, 2, 10, 3, 1}, Arrays.copyOfRange(s, 44, 52), "10, 8, 6, 5, 4, 3, 2, 1 added");
        assertEquals(500, Phone.record(Phone.i("currentTrack")), "the old record stays");

        // The same times are written again, so the second call ranks the same input.
        for (int k = 0; k < 8; k++) {
            car[k * 18 + 17] = times[k];
        }
        // Mode 1 adds no points. A best lap of 450 beats 500, so it becomes the stored record of
        // the current track.
        s[76] = 1;
        Phone.set("bestLapTime", 450);
        assertTrue((Boolean) Phone.call("buildResults", 0, false), "a new record");
        assertEquals(450, Phone.record(Phone.i("currentTrack")));
        assertArrayEquals(new byte[] {5, 8, 5, 6, 2, 10, 3, 1}, Arrays.copyOfRange(s, 44, 52), "no points outside the championship");
    }

    @Test
    void qualifyingGridPlacesThePlayerByTime() throws Exception {
        // The current track's pole time is the point the player's time is measured against in
        // qualifying.
        int poleTime = ((int[]) Phone.get("poleTimes"))[Phone.i("currentTrack")];
        // One time beats the pole, one is 12 behind it and one is 1000 behind it.
        for (int playerTime : new int[] {poleTime - 100, poleTime + 12, poleTime + 1000}) {
            Phone.call("buildResults", playerTime, true);
            int[] order = (int[]) Phone.get("carOrder");
            int[] ids = new int[8];
            int player = -1;
            for (int slot = 0; slot < 8; slot++) {
                ids[slot] = order[slot * 2];
                if (ids[slot] == 0) {
                    player = slot;
                }
            }
            // Sorting the ids shows each of the eight cars placed exactly once.
            int[] sorted = ids.clone();
            Arrays.sort(sorted);
            assertEquals("[0, 1, 2, 3, 4, 5, 6, 7]", Arrays.toString(sorted), "every car once: " + Arrays.toString(ids));
            if (playerTime < poleTime) {
                assertEquals(0, player, "faster than everyone: pole");
                assertEquals(playerTime, order[1]);
            } else if (playerTime > poleTime + 100) {
                assertEquals(7, player, "slower than everyone: last");
            } else {
                assertTrue(player > 0 && player < 7, "in the field: " + Arrays.toString(ids));
            }
        }
    }

    /**
     * The high 16 bits of a record handle plus 13 give a sprite index. The pixel is read from the
     * middle column of that sprite's image, 10 rows below its y offset, with the alpha masked off.
     */
    static int carColour(int record) {
        int sprite = (((int[]) Phone.get("recordHandles"))[record] >> 16) + 13;
        javax.microedition.lcdui.Image image = ((javax.microedition.lcdui.Image[]) Phone.get("images"))[((short[]) Phone.get("imageIndexes"))[sprite]];
        int[] pixel = new int[1];
        image.getRGB(pixel, 0, 1, image.getWidth() / 2, ((short[]) Phone.get("imageOffsetY"))[sprite] + 10, 1, 1);
        return pixel[0] & 0xffffff;
    }

    @Test
    void carRecordIsBuiltTwiceAndRecolouredByItsPaletteChunk() {
        int[] records = (int[]) Phone.get("recordHandles");
        // The computer cars' sprite block must come after the player's.
        assertTrue((records[2] >> 16) > (records[1] >> 16), "the computer cars' copy of /3 follows the player's");
        assertEquals(0xC81E1E, carColour(1), "the player's car");
        assertEquals(0x2850D2, carColour(2), "the computer cars, from /15 list 0 entry 2");
    }
}
