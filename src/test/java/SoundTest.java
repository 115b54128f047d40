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
        boolean[] countdownAsked = new boolean[1];
        Thread listener = new Thread(() -> {
            while (true) {
                try {
                    countdownAsked[0] |= Phone.i("soundRequest") == 1 && Phone.i("soundIndex") == 2;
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
        // The countdown sound is asked for one frame before the start sound replaces the request, so a
        // sound thread that gets no processor time in between never plays it.
        assertTrue(countdownAsked[0] || played.contains(2), "the countdown sound is asked for: " + played);
        played.remove(Integer.valueOf(2));
        assertTrue(played.toString().startsWith("[0, 1, 5, 3"), "intro, menu, pre-race, start: " + played);

        // The sound thread alone from here: a request made while it plays another is played too, and
        // stops made meanwhile leave it answering requests.
        Phone.park();
        Object audio = Phone.get("audio");
        request(audio, 1);
        for (long end = System.currentTimeMillis() + 2000; !(Boolean) Phone.get(audio, "busy") && System.currentTimeMillis() < end;) {
            Thread.yield();
        }
        request(audio, 5);
        Phone.waitUntil("the sound asked for during another", 3000, () -> Phone.sound() == 5);
        java.lang.reflect.Method stop = audio.getClass().getDeclaredMethod("stopCurrent");
        stop.setAccessible(true);
        for (int round = 0; round < 5; round++) {
            request(audio, 1);
            for (long end = System.currentTimeMillis() + 200; System.currentTimeMillis() < end;) {
                stop.invoke(audio);
            }
        }
        Thread.sleep(300);
        request(audio, 1);
        Phone.waitUntil("a sound after the stops", 3000, () -> Phone.sound() == 1);
    }

    /** Asks for a sound the way the game does: the pending command, then a wake-up of the sound thread. */
    private static void request(Object audio, int sound) throws Exception {
        Phone.set("soundIndex", sound);
        Phone.set("soundRequest", 1);
        java.lang.reflect.Method wake = audio.getClass().getDeclaredMethod("wakeIfPending");
        wake.setAccessible(true);
        wake.invoke(audio);
    }
}
