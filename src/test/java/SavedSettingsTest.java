/*
 * Checks that settings bytes 0 to 75 survive a restart through a file-backed record store, while
 * later bytes last one session. A wrong marker in bytes 72 to 75 makes the next start fall back to
 * the defaults and write the marker again. The test edits the live settings array in place and
 * saves it through menu choices.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import org.junit.jupiter.api.Test;

/** Job 14: record "S" keeps bytes 0..75 behind a marker; no record or a wrong marker gives the defaults. */
class SavedSettingsTest {
    @Test
    void settingsRecordKeepsBytesBehindItsMarker() throws Exception {
        // A fresh temporary home directory means the file-backed store starts with no record, so
        // the first start must show the defaults.
        System.setProperty("user.home", Files.createTempDirectory("phone").toString());
        Phone.start("--rms", "file");
        Phone.toMainMenu();
        byte[] s = Phone.settings();
        assertEquals(1, s[0], "sound on by default");
        assertEquals(3, s[2], "three laps by default");
        assertEquals(1, s[43], "only the first track group open");
        // The marker is read little-endian: byte 72 is the lowest byte and byte 75 the highest.
        assertEquals(0x445A3D92, (s[72] & 0xff) | (s[73] & 0xff) << 8 | (s[74] & 0xff) << 16 | (s[75] & 0xff) << 24);

        s[50] = 7;
        // Index 84 lies past byte 75, so this write must be gone after the restart.
        s[80 + 4] = 1;
        Phone.choose(3);
        // These two choices step the lap count from 3 to 5 and save the record, as the lap
        // assertion after the restart shows.
        Phone.choose(1);
        Phone.start("--rms", "file");
        Phone.toMainMenu();
        s = Phone.settings();
        assertEquals(5, s[2], "saved");
        assertEquals(7, s[50], "saved");
        assertEquals(0, s[84], "bytes from 76 on last one session");

        // Breaking one marker byte is enough to make the saved record count as wrong.
        s[72] = 0;
        Phone.choose(3);
        Phone.choose(1);
        // The same two choices now step the laps from 5 to 1, so the cycle runs 3, 5, 1.
        assertEquals(1, s[2]);
        Phone.start("--rms", "file");
        Phone.toMainMenu();
        s = Phone.settings();
        assertEquals(3, s[2], "a wrong marker restores the defaults");
        assertEquals(0, s[50]);
        assertEquals((byte) 0x92, s[72]);
    }
}
