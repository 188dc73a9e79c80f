// Stand-in for the Nokia UI API (the phone maker's API, not served by any registry),
// written for running the game in MicroEmulator.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

/** Drawing with flips and turns; DirectUtils gives one for a Graphics. */
public interface DirectGraphics {
    /**
     * Only drawImage is declared here, while Nokia's interface also has pixel, triangle and
     * polygon drawing.
     */
    int FLIP_HORIZONTAL = 8192;
    int FLIP_VERTICAL = 16384;
    /** Turns are counter-clockwise. */
    int ROTATE_90 = 90;
    int ROTATE_180 = 180;
    int ROTATE_270 = 270;

    /** Draws img flipped, then turned, as manipulation says; anchor applies to the result. */
    void drawImage(Image img, int x, int y, int anchor, int manipulation);
}
