/*
 * Checks that the sound and laps lines show their values, change them and act on them. It also
 * checks that the values survive a restart of the MIDlet. A fresh temporary home and file-backed
 * record storage mean every run starts from the defaults and the second start reads what the first
 * one wrote.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import org.junit.jupiter.api.Test;

/** Job 3: sound and laps are shown with their values, change, act and are still set after a restart. */
class OptionsTest {
    @Test
    void optionsShowTheirValuesAndAreSaved() throws Exception {
        // The temporary home directory keeps any earlier run's saved record from changing the
        // starting values.
        System.setProperty("user.home", Files.createTempDirectory("phone").toString());
        Phone.start("--rms", "file");
        Phone.toMainMenu();
        Phone.choose(3);
        assertEquals("Sonido Sí", Phone.lines().get(0));
        assertEquals("Vueltas 3", Phone.lines().get(1));

        // Sound off sets byte 0 to zero, and the music must stop within three seconds.
        Phone.choose(0);
        assertEquals(0, Phone.settings()[0]);
        assertEquals("Sonido No", Phone.lines().get(0));
        Phone.waitUntil("the music to stop", 3000, () -> Phone.sound() == -1);
        Phone.choose(1);
        assertEquals("Vueltas 5", Phone.lines().get(1));
        assertEquals(5, Phone.settings()[2]);

        // This restart reads the record from the file, so the sound and laps lines must keep their
        // changed values.
        Phone.start("--rms", "file");
        Phone.toMainMenu();
        assertEquals(-1, Phone.sound(), "no music with the sound off");
        Phone.choose(3);
        assertEquals("Sonido No", Phone.lines().get(0));
        assertEquals("Vueltas 5", Phone.lines().get(1));
        Phone.choose(0);
        assertEquals("Sonido Sí", Phone.lines().get(0));
        // Turning the sound back on starts the player at index 1.
        Phone.waitUntil("the music", 3000, () -> Phone.sound() == 1);
    }
}
