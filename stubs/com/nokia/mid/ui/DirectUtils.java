/*
 * Stand-in for the Nokia UI API's DirectUtils, written on MIDP 2.0 for MicroEmulator:
 * hands out a DirectGraphics that draws through the given Graphics.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class DirectUtils {

    private DirectUtils() {
    }

    /** The image a Graphics draws on: MicroEmulator's graphics hand it out, the MIDP API does not. */
    static Image target(Graphics g) {
        try {
            return (Image) g.getClass().getMethod("getImage").invoke(g);
        } catch (Exception e) {
            throw new IllegalStateException("no image behind " + g);
        }
    }

    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void drawImage(Image image, int x, int y, int anchor, int manipulation) {
                int transform = Sprite.TRANS_NONE;
                // Only plain 90, 180 and 270 match; Nokia flip flags draw the image unflipped
                // here, unlike the Nokia API.
                if (manipulation == 90) {
                    transform = Sprite.TRANS_ROT270;
                } else if (manipulation == 180) {
                    transform = Sprite.TRANS_ROT180;
                } else if (manipulation == 270) {
                    transform = Sprite.TRANS_ROT90;
                }
                g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, anchor);
            }

            // Here and in drawPixels the format is always taken as 4444 ARGB, and drawPixels
            // ignores manipulation; the Nokia API honours both.
            public void getPixels(short[] pixels, int offset, int scanlength, int x, int y, int width, int height,
                    int format) {
                int[] argb = new int[width * height];
                target(g).getRGB(argb, 0, width, x, y, width, height);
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
                int[] argb = new int[width * height];
                for (int row = 0; row < height; row++) {
                    for (int col = 0; col < width; col++) {
                        int p = pixels[offset + row * scanlength + col];
                        int a = transparency ? (p >> 12 & 0xf) * 17 : 255;
                        argb[row * width + col] = a << 24 | (p >> 8 & 0xf) * 17 << 16 | (p >> 4 & 0xf) * 17 << 8
                                | (p & 0xf) * 17;
                    }
                }
                // drawn as an image, so that the clip and the alpha apply as on the phone
                g.drawImage(Image.createRGBImage(argb, width, height, transparency), x, y, Graphics.TOP | Graphics.LEFT);
            }
        };
    }
}
