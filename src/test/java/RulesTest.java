/*
 * Tests menu-level rules on a parked game sitting on the options menu. The rules are key decoding
 * through keyPressed, keyReleased and updateKeys, the packed string, table and resource readers,
 * and the item scripts run by executeScript. The key checks depend on their order, since each call
 * carries on the held state left by the one before it.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The rules under the menus: key bits, the packed data readers and the item scripts. */
class RulesTest {
    /**
     * Parking stops the game loop from calling updateKeys or changing the settings between the
     * direct calls.
     */
    @BeforeAll
    static void optionsMenuWithTheGameParked() throws Exception {
        Phone.start();
        Phone.toMainMenu();
        Phone.choose(3);
        Phone.park();
    }

    /**
     * A positive code is pressed and a negative one released; a value of ±1000 sends key code 0.
     * updateKeys then returns the newly pressed and held bit masks.
     */
    static int[] keysAfter(int... codes) {
        for (int code : codes) {
            Phone.call(code > 0 ? "keyPressed" : "keyReleased", Math.abs(code) == 1000 ? 0 : Math.abs(code));
        }
        Phone.call("updateKeys");
        return new int[] {Phone.i("keys"), Phone.i("heldKeys")};
    }

    @Test
    void keyBits() {
        // key codes: negative phone keys are passed here as -code to mean "press"
        assertEquals(1 << 4, keysAfter(53)[0], "5 selects");
        keysAfter(-53);
        assertEquals(1 << 4, keysAfter(48)[0], "0 selects");
        keysAfter(-48);
        // '2' (code 50) sets held bit 1, which is up.
        int[] held = keysAfter(50);
        assertEquals(1, held[1], "2 is up");
        // On the next update the still-held key no longer appears among the new presses.
        assertEquals(0, keysAfter()[0], "a held key is newly pressed only once");
        assertEquals(1, keysAfter()[1]);
        keysAfter(-50);
        assertEquals(0, keysAfter()[1], "released");
        // Both press and release come before one update, and bit 2 ('8') still shows in both masks
        // for that frame.
        int[] tap = keysAfter(56, -56);
        assertEquals(2, tap[0] & tap[1], "a press and release between frames shows for one frame");
        assertEquals(0, keysAfter()[1]);
        // Bits 4 and 8 are left and right; holding '4' and '6' together clears both.
        assertEquals(0, keysAfter(52, 54)[1] & 12, "left and right together cancel");
        keysAfter(-52, -54);
        assertEquals(0, keysAfter(50, 56)[1] & 3, "up and down together cancel");
        keysAfter(-50, -56);
        assertEquals(0, keysAfter(35)[0], "other keys do nothing");
    }

    @Test
    void packedDataReaders() {
        assertEquals("Cargando...", Phone.call("getString", 8));
        // Table 5 is a full turn in 1024 steps, so index 256 is 90 degrees and index 768 is 270
        // degrees.
        int[] sine = (int[]) Phone.call("readIntArray", 5);
        assertEquals(1024, sine.length);
        assertEquals(0, sine[0]);
        assertEquals(65536, sine[256], "sin 90 degrees in 16.16");
        assertEquals(-65536, sine[768]);
        // Opens /25 at offset 13284, where the next short read goes past the end. resetRead runs
        // after the check.
        int res = (Integer) Phone.call("openResource", "/25", 13284);
        assertEquals((short) -1, Phone.call("readShort", res), "a read past the end gives -1");
        Phone.call("resetRead", res);
    }

    @Test
    void itemScripts() {
        int[] scripts = (int[]) Phone.get("actionTable");
        byte[] s = Phone.settings();
        assertEquals(1, s[0]);
        // Script 20 toggles byte 0 between 1 and 0, redraws the sound line and saves the record.
        Phone.call("executeScript", 20, scripts);
        assertEquals(0, s[0], "if 0==1: set 0=0");
        assertEquals("Sonido No", ((String[]) Phone.get("lines"))[0], "refresh redraws the line with its value");
        Phone.call("executeScript", 20, scripts);
        assertEquals(1, s[0], "else: set 0=1");
        // The saved record "S" is read back into 86 bytes to show that the set was written out.
        byte[] saved = new byte[86];
        Phone.call("readRecord", "S", saved);
        assertEquals(1, saved[0], "set saves the record");

        // Each run of script 21 advances the laps through 3, 5, 1 and back to 3.
        int[] laps = new int[4];
        for (int k = 0; k < 4; k++) {
            laps[k] = s[2];
            Phone.call("executeScript", 21, scripts);
        }
        assertEquals("[3, 5, 1, 3]", java.util.Arrays.toString(laps), "nested if/else/end");

        // Script 4 is a goto that returns 1 and sets targetMenu to 2 with the top bit set.
        assertEquals((byte) 1, Phone.call("executeScript", 4, scripts), "goto returns 1");
        assertEquals(2 | 0x80000000, Phone.i("targetMenu"));
        // An item number with no script returns 6.
        assertEquals((byte) 6, Phone.call("executeScript", 4095, scripts), "an item without a script");
    }
}
