// Stand-in for the Nokia UI API (the phone maker's API, not served by any registry),
// written for running the game in MicroEmulator.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/** A canvas that covers the whole screen. */
public abstract class FullCanvas extends Canvas {
    /**
     * Commands are not refused here, whereas Nokia's FullCanvas throws on addCommand.
     */
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
