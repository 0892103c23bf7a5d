/*
 * Stand-in for the Nokia UI API's DirectUtils, written on MIDP 2.0 for MicroEmulator:
 * hands out a DirectGraphics that draws through the given Graphics.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import org.microemu.device.DisplayGraphics;

public final class DirectUtils {

    private DirectUtils() {
    }

    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void drawImage(Image image, int x, int y, int anchor, int manipulation) {
                int transform = Sprite.TRANS_NONE;
                if (manipulation == 90) {
                    transform = Sprite.TRANS_ROT270;
                } else if (manipulation == 180) {
                    transform = Sprite.TRANS_ROT180;
                } else if (manipulation == 270) {
                    transform = Sprite.TRANS_ROT90;
                }
                g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, anchor);
            }

            public void getPixels(short[] pixels, int offset, int scanlength, int x, int y, int width, int height,
                    int format) {
                int[] argb = new int[width * height];
                ((DisplayGraphics) g).getImage().getRGB(argb, 0, width, x, y, width, height);
                for (int row = 0; row < height; row++) {
                    for (int col = 0; col < width; col++) {
                        int c = argb[row * width + col];
                        pixels[offset + row * scanlength + col] = (short) ((c >>> 28) << 12 | (c >> 20 & 0xf) << 8
                                | (c >> 12 & 0xf) << 4 | (c >> 4 & 0xf));
                    }
                }
            }

            public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y,
                    int width, int height, int manipulation, int format) {
                // the device clips what falls outside the clip; MIDP's drawRGB here does not
                int left = Math.max(x, g.getClipX());
                int top = Math.max(y, g.getClipY());
                int right = Math.min(x + width, g.getClipX() + g.getClipWidth());
                int bottom = Math.min(y + height, g.getClipY() + g.getClipHeight());
                if (right <= left || bottom <= top) {
                    return;
                }
                int w = right - left;
                int[] argb = new int[w * (bottom - top)];
                for (int row = top; row < bottom; row++) {
                    for (int col = left; col < right; col++) {
                        int p = pixels[offset + (row - y) * scanlength + col - x];
                        int a = transparency ? (p >> 12 & 0xf) * 17 : 255;
                        argb[(row - top) * w + col - left] = a << 24 | (p >> 8 & 0xf) * 17 << 16
                                | (p >> 4 & 0xf) * 17 << 8 | (p & 0xf) * 17;
                    }
                }
                g.drawRGB(argb, 0, w, left, top, w, bottom - top, transparency);
            }
        };
    }
}
