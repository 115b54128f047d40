import java.awt.image.BufferedImage;
import java.util.function.BooleanSupplier;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Runs CTmidlet in MicroEmulator inside the test's JVM, as the phone does, and drives it with the
 * phone's keys. One MIDlet per JVM: surefire forks a JVM per test class.
 */
final class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    static volatile BufferedImage frame;

    static GameCanvas start() throws Exception {
        Headless.main(new String[] {"--usesystemclassloader", "--logCallLocation", "false", "CTmidlet"});
        DeviceImpl.getEmulatorContext().getDisplayComponent().addDisplayRepaintListener(
                image -> frame = copy(((J2SEMutableImage) image).getImage()));
        waitUntil("the canvas", 10000, () -> GameCanvas.instance != null && display().getCurrent() != null);
        return GameCanvas.instance;
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** Presses and releases a key, then lets the game run a few frames. */
    static void press(int code) throws InterruptedException {
        display().keyPressed(code);
        Thread.sleep(150);
        display().keyReleased(code);
        Thread.sleep(250);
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

    private static BufferedImage copy(java.awt.Image image) {
        BufferedImage c = new BufferedImage(image.getWidth(null), image.getHeight(null), BufferedImage.TYPE_INT_RGB);
        c.getGraphics().drawImage(image, 0, 0, null);
        return c;
    }
}
