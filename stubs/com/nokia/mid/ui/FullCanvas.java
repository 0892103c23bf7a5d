/*
 * Stand-in for the Nokia UI API's FullCanvas, written on MIDP 2.0 for MicroEmulator:
 * a Canvas that takes the whole screen, with the key codes of the two soft keys.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {
    public static final int KEY_SOFTLEFT = -6;
    public static final int KEY_SOFTRIGHT = -7;

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
