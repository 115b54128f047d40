import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Runs CTmidlet in MicroEmulator inside the test's JVM, loaded by the emulator's own MIDlet class
 * loader as a phone loads it, and drives it with the phone's keys. The game's state is read by
 * reflection, since the emulator's classes are not the test's. One MIDlet per JVM: surefire forks a
 * JVM per test class.
 */
final class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    static volatile BufferedImage frame, firstFrame;
    static volatile int frames;

    static void start(String... options) throws Exception {
        String[] args = new String[options.length + 3];
        args[0] = "--logCallLocation";
        args[1] = "false";
        System.arraycopy(options, 0, args, 2, options.length);
        args[args.length - 1] = "CTmidlet";
        Headless.main(args);
        DeviceImpl.getEmulatorContext().getDisplayComponent().addDisplayRepaintListener(image -> {
            java.awt.Image shown = ((J2SEMutableImage) image).getImage();
            BufferedImage copy = new BufferedImage(176, 208, BufferedImage.TYPE_INT_RGB);
            copy.getGraphics().drawImage(shown, 0, 0, null);
            frame = copy;
            if (firstFrame == null) {
                firstFrame = copy;
            }
            frames++;
        });
        waitUntil("the canvas", 10000, () -> game() != null && display().getCurrent() != null);
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** The running GameCanvas, from the MIDlet's own class loader. */
    static Object game() {
        try {
            return MIDletBridge.getCurrentMIDlet().getClass().getClassLoader().loadClass("GameCanvas")
                    .getField("instance").get(null);
        } catch (Exception e) {
            return null;
        }
    }

    static Object get(Object owner, String name) {
        try {
            Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Calls one of the game's own methods, found by name and argument count. */
    static Object call(String name, Object... args) {
        for (java.lang.reflect.Method m : game().getClass().getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                try {
                    m.setAccessible(true);
                    return m.invoke(java.lang.reflect.Modifier.isStatic(m.getModifiers()) ? null : game(), args);
                } catch (java.lang.reflect.InvocationTargetException e) {
                    throw new AssertionError(e.getCause());
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }
        }
        throw new AssertionError("no method " + name);
    }

    /** Hides the canvas, which parks the game thread, so a test can call the game's methods alone. */
    static void park() throws InterruptedException {
        call("hideNotify");
        Thread.sleep(300);
    }

    static Object get(String name) {
        return get(game(), name);
    }

    static void set(String name, Object value) throws Exception {
        Field f = game().getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(game(), value);
    }

    static int i(String name) {
        return ((Number) get(name)).intValue();
    }

    static boolean is(String name) {
        return (Boolean) get(name);
    }

    /** The sound whose MMAPI player is playing now, or -1. */
    static int sound() {
        Object audio = get("audio");
        int index = ((Number) get(audio, "currentIndex")).intValue();
        javax.microedition.media.Player player = index < 0 ? null : ((javax.microedition.media.Player[]) get(audio, "players"))[index];
        return player != null && player.getState() == javax.microedition.media.Player.STARTED ? index : -1;
    }

    /** The text lines of the menu screen shown now. */
    static java.util.List<String> lines() {
        String[] lines = (String[]) get("lines");
        java.util.List<String> shown = new java.util.ArrayList<String>();
        for (int k = 0; k < i("itemCount"); k++) {
            shown.add(lines[k]);
        }
        return shown;
    }

    static byte[] settings() {
        return (byte[]) get("configBytes2");
    }

    /** Presses and releases a key, then lets the game run a few frames. */
    static void press(int... codes) throws InterruptedException {
        for (int code : codes) {
            display().keyPressed(code);
            Thread.sleep(120);
            display().keyReleased(code);
            Thread.sleep(250);
        }
    }

    static void hold(int code, long ms) throws InterruptedException {
        display().keyPressed(code);
        Thread.sleep(ms);
        display().keyReleased(code);
        Thread.sleep(100);
    }

    static void waitUntil(String what, long ms, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    /** Whether the game's own thread is still running. */
    static boolean gameThreadRuns() {
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement call : stack) {
                if (call.getClassName().equals("GameCanvas") && call.getMethodName().equals("run")) {
                    return true;
                }
            }
        }
        return false;
    }

    static int[] car() {
        return (int[]) get("carState");
    }

    /** The race clock in tenths of a second. */
    static int clock() {
        int[] c = (int[]) get("clock");
        return c[4] * 600 + c[3] * 100 + c[2] * 10 + c[1];
    }

    /** Lets go of the held steering key (0: none) and holds the wanted one instead; returns it. */
    static int steer(int held, int want) {
        if (want != held) {
            if (held != 0) {
                display().keyReleased(held);
            }
            if (want != 0) {
                display().keyPressed(want);
            }
        }
        return want;
    }

    /** The stored best lap of a track, in tenths: four little-endian bytes at 4 + track * 4. */
    static int record(int track) {
        byte[] s = settings();
        int at = 4 + track * 4;
        return (s[at] & 0xff) | (s[at + 1] & 0xff) << 8 | (s[at + 2] & 0xff) << 16 | (s[at + 3] & 0xff) << 24;
    }

    private static volatile Thread driver;

    /** Steers the player's car (x at carState[126]) back towards the middle of the road while the race runs. */
    static void drive() {
        driver = new Thread(() -> {
            int held = 0;
            while (driver == Thread.currentThread()) {
                try {
                    int x = i("gameState") == 2 ? car()[126] : 0;
                    int want = x > 12000 ? LEFT : x < -12000 ? RIGHT : 0;
                    held = steer(held, want);
                    Thread.sleep(30);
                } catch (Throwable e) {
                    held = 0;
                }
            }
            steer(held, 0);
        });
        driver.start();
    }

    static void stopDriving() throws InterruptedException {
        Thread d = driver;
        driver = null;
        if (d != null) {
            d.join();
        }
    }

    /** From the main menu: practice on the first track, through the set-up screen, until the race runs. */
    static void startPractice() throws InterruptedException {
        choose(0);
        press(SELECT);
        choose(6);
        waitUntil("the race", 15000, () -> i("gameState") == 2);
        waitUntil("the start", 15000, () -> i("phase") >= 1);
    }

    /** Moves the highlight down to a line and selects it. */
    static void choose(int line) throws InterruptedException {
        for (int k = 0; k < 20 && i("selected") != line; k++) {
            press(DOWN);
        }
        if (i("selected") != line) {
            throw new AssertionError("line " + line + " can't be highlighted");
        }
        press(SELECT);
    }

    /** Skips the intro and the title with the select key until the main menu shows. */
    static void toMainMenu() throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!(i("gameState") == 1 && i("menuMode") == 1 && i("currentMenu") == 0)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no main menu");
            }
            press(SELECT);
        }
        Thread.sleep(500);
    }
}
