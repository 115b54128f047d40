import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

/** Job 11: the six MIDI sounds play through MMAPI at their moments. */
class SoundTest {
    @Test
    void eachSoundPlaysAtItsMoment() throws Exception {
        List<Integer> played = new ArrayList<Integer>();
        Thread listener = new Thread(() -> {
            while (true) {
                try {
                    int now = Phone.sound();
                    if (now != -1 && (played.isEmpty() || played.get(played.size() - 1) != now)) {
                        played.add(now);
                    }
                    Thread.sleep(5);
                } catch (Throwable e) {
                    // the game is not up yet
                }
            }
        });
        listener.setDaemon(true);
        listener.start();
        Phone.start();
        Phone.toMainMenu();
        Object[] players = (Object[]) Phone.get(Phone.get("audio"), "players");
        for (int k = 0; k < 6; k++) {
            assertNotNull(((byte[][]) Phone.get(Phone.get("audio"), "soundData"))[k], "sound " + k + " is loaded");
        }
        assertNotNull(players[1], "the menu music has an MMAPI player");
        Phone.startPractice();
        Phone.display().keyPressed(Phone.LEFT);
        Phone.waitUntil("a crash at the roadside", 20000, () -> played.contains(4));
        Phone.display().keyReleased(Phone.LEFT);
        assertTrue(played.toString().startsWith("[0, 1, 5, 2, 3"), "intro, menu, pre-race, countdown, start: " + played);
    }
}
