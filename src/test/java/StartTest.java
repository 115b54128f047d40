import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import org.junit.jupiter.api.Test;

/** Job 1: the loading notice, the intro with its sound, the title, then the main menu with its music. */
class StartTest {
    @Test
    void showsTheNoticeTheIntroAndTheMainMenu() throws Exception {
        Phone.start();
        // Game state 3 with intro step 3 is the intro.
        Phone.waitUntil("the intro", 20000, () -> Phone.i("gameState") == 3 && Phone.i("introStep") == 3);
        BufferedImage notice = Phone.firstFrame;
        int white = 0;
        // White pixels are counted in rows 60 to 139 across 176 columns, with alpha ignored.
        for (int y = 60; y < 140; y++) {
            for (int x = 0; x < 176; x++) {
                white += (notice.getRGB(x, y) & 0xffffff) == 0xffffff ? 1 : 0;
            }
        }
        assertTrue(white > 50, "the notice's white text is painted first");
        Phone.waitUntil("the intro sound", 5000, () -> Phone.sound() == 0);
        assertTrue(Phone.get("rotatedTiles") != null, "the intro's rotated tiles");
        Phone.waitUntil("the intro's 16th frame", 5000, () -> Phone.i("frameIndex") > 16);
        // Select is pressed only after the intro's 16th frame.
        Phone.press(Phone.SELECT);
        // Intro step 1 is the title.
        Phone.waitUntil("the title", 5000, () -> Phone.i("introStep") == 1);
        Phone.press(Phone.SELECT);
        // Menu mode 1 with menu 0 is the main menu.
        Phone.waitUntil("the main menu", 5000, () -> Phone.i("gameState") == 1 && Phone.i("menuMode") == 1);
        assertEquals(0, Phone.i("currentMenu"));
        assertEquals("Práctica", Phone.lines().get(0));
        Phone.waitUntil("the menu music", 5000, () -> Phone.sound() == 1);
    }
}
