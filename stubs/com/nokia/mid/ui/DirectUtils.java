// Stand-in written for this project for Nokia UI API's com.nokia.mid.ui.DirectUtils
// (called members only), drawing through a MIDP 2.0 RGB image: MicroEmulator's Graphics.drawRGB
// writes the pixels as they are, without blending their alpha, clip or translation.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DirectUtils {
    private DirectUtils() {
    }

    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void drawPixels(int[] argb, boolean transparency, int offset, int scanlength,
                                   int x, int y, int width, int height, int manipulation, int format) {
                int[] pixels = new int[width * height];
                for (int row = 0; row < height; row++) {
                    System.arraycopy(argb, offset + row * scanlength, pixels, row * width, width);
                }
                g.drawImage(Image.createRGBImage(pixels, width, height, transparency), x, y,
                        Graphics.TOP | Graphics.LEFT);
            }
        };
    }
}
