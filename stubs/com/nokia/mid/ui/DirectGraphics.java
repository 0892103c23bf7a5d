/*
 * Stand-in for the Nokia UI API's DirectGraphics, written on MIDP 2.0 for MicroEmulator:
 * the members the game calls. Rotations are counter-clockwise degrees; pixels are 4444 ARGB shorts.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

/**
 * Declares only three members of the Nokia interface, which also has polygon and triangle drawing
 * and pixel-format queries.
 */
public interface DirectGraphics {
    int TYPE_USHORT_4444_ARGB = 4444;

    void drawImage(Image image, int x, int y, int anchor, int manipulation);

    void getPixels(short[] pixels, int offset, int scanlength, int x, int y, int width, int height, int format);

    void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width,
            int height, int manipulation, int format);
}
