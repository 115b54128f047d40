/*
 * Starts the game by building a single GameCanvas on the first startApp call; on exit or destroy
 * it hides that canvas and tells the platform the MIDlet has ended.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class CTmidlet extends MIDlet {

    CTmidlet midlet;

    GameCanvas canvas;

    public final void startApp() {
        // The midlet field works as a run-once guard: once it is set, later startApp calls, such
        // as a resume after pause, do nothing.
        if (midlet == null) {
            midlet = this;
            if (canvas == null) {
                canvas = new GameCanvas(this);
                return;
            }
            Display.getDisplay(midlet).setCurrent(canvas);
            if (canvas != null) {
                GameCanvas.instance.hideNotify();
            }
            if (canvas != null) {
                GameCanvas.instance.showNotify();
            }
        }
    }

    public final void pauseApp() {
    }

    final void exitApp() {
        if (canvas != null) {
            GameCanvas.instance.hideNotify();
        }
        canvas = null;
        super.notifyDestroyed();
    }

    public final void destroyApp(boolean unconditional) {
        if (null != canvas) {
            exitApp();
            // Setting destroyed ends the SoundPlayer run loop and makes playerUpdate ignore
            // further events.
            GameCanvas.instance.destroyed = true;
        }
    }
}
