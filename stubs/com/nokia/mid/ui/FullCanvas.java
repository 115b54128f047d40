// Stand-in for the phone's Nokia UI class of this name, which no package registry serves:
// a Canvas that covers the whole screen, so the soft keys arrive as key codes -6 and -7.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
