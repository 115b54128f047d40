// Stand-in for the phone's Nokia UI interface of this name: only the call the game makes.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {

    /** Draws image turned by manipulation: 0, 90, 180 or 270 degrees counter-clockwise. */
    void drawImage(Image image, int x, int y, int anchor, int manipulation);
}
