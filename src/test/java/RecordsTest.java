/*
 * Runs the game with file-backed records, steps the track screen through all nine tracks checking
 * each thumbnail's centre pixel, then changes the laps, declines and then accepts the record reset
 * in the options, and starts the MIDlet again to read what was saved.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import org.junit.jupiter.api.Test;

/** Job 4: the track screen shows the nine tracks; resetting the records restores and saves the defaults. */
class RecordsTest {
    @Test
    void trackScreenAndRecordReset() throws Exception {
        // A new temporary home directory is set before the emulator starts.
        System.setProperty("user.home", Files.createTempDirectory("phone").toString());
        Phone.start("--rms", "file");
        Phone.toMainMenu();
        Phone.choose(0);
        assertEquals(4, Phone.i("screenType"));
        int[] thumbnails = {0x3C8C3C, 0x3C78B4, 0x8C8C8C, 0x404040, 0x404040, 0x404040, 0x404040, 0x404040, 0x404040};
        for (int track = 0; track < 9; track++) {
            assertEquals(track, Phone.settings()[78]);
            Thread.sleep(200);
            // Pixel (88, 104) is the middle of the 176 by 208 frame.
            assertEquals(thumbnails[track], Phone.frame.getRGB(88, 104) & 0xffffff, "thumbnail of track " + track);
            Phone.press(Phone.RIGHT);
        }
        assertEquals(0, Phone.settings()[78], "right from the last track wraps to the first");
        assertEquals(848, Phone.record(0));
        // Only the lowest byte of track 0's four-byte record changes here.
        Phone.settings()[4] = 10;
        Phone.press(Phone.SOFT_RIGHT);

        Phone.choose(3);
        Phone.choose(1);
        Phone.choose(1);
        Phone.choose(1);
        assertEquals(3, Phone.settings()[2], "the laps went round and were saved with the changed time");
        Phone.choose(2);
        Phone.choose(1);
        assertEquals(2, Phone.i("currentMenu"), "'No' keeps the records");
        // After 'No' the changed byte stays: 848 & ~0xff is 768, plus 10 gives 778.
        assertEquals(10 + (848 & ~0xff), Phone.record(0));
        Phone.choose(2);
        Phone.choose(2);
        assertEquals(12, Phone.i("currentMenu"));
        assertEquals(848, Phone.record(0));
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(2, Phone.i("currentMenu"), "back from the message returns to the options");

        Phone.start("--rms", "file");
        Phone.toMainMenu();
        assertEquals(848, Phone.record(0), "the defaults were saved");
    }
}
