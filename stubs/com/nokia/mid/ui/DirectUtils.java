// Stand-in written for this project for Nokia UI API's com.nokia.mid.ui.DirectUtils
// (called members only), drawing through MIDP 2.0's Graphics.drawRGB.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public final class DirectUtils {
    private DirectUtils() {
    }

    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void drawPixels(int[] argb, boolean transparency, int offset, int scanlength,
                                   int x, int y, int width, int height, int manipulation, int format) {
                g.drawRGB(argb, offset, scanlength, x, y, width, height, transparency);
            }
        };
    }
}
