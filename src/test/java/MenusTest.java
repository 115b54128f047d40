import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Job 2: moving, selecting and going back in the menus, and reaching each kind of screen. */
class MenusTest {
    /**
     * Asserts both the menu number and the kind of screen, since several menus share one screen
     * type.
     */
    static void at(int menu, int type) {
        assertEquals(menu, Phone.i("currentMenu"), "menu");
        assertEquals(type, Phone.i("screenType"), "screen type");
    }

    @Test
    void menusReachEveryScreenType() throws Exception {
        Phone.start();
        Phone.toMainMenu();
        at(0, 0);
        int lines = Phone.i("itemCount");
        Phone.press(Phone.UP);
        assertEquals(lines - 1, Phone.i("selected"), "up from the first line wraps to the last");
        Phone.press(Phone.DOWN);
        assertEquals(0, Phone.i("selected"), "down from the last line wraps to the first");

        Phone.choose(4);
        at(7, 0);
        Phone.choose(0);
        at(4, 1);
        Phone.press(Phone.SOFT_RIGHT);
        at(7, 0);
        Phone.choose(1);
        at(6, 7);
        assertTrue(Phone.get("currentBackground") != null, "the picture /10");
        Phone.press(Phone.SOFT_RIGHT);
        Phone.choose(2);
        at(5, 3);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.press(Phone.SOFT_RIGHT);
        at(0, 0);

        Phone.choose(3);
        at(2, 0);
        Phone.choose(2);
        at(3, 0);
        Phone.choose(2);
        at(12, 5);
        Phone.press(Phone.SELECT);
        at(2, 0);
        Phone.press(Phone.SOFT_RIGHT);

        Phone.choose(0);
        at(8, 4);
        Phone.press(Phone.SELECT);
        at(14, 6);
        Phone.choose(6);
        at(1, 2);
        Phone.waitUntil("the race", 10000, () -> Phone.i("gameState") == 2);
    }
}
