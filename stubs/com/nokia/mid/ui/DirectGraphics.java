// Stand-in written for this project for Nokia UI API's com.nokia.mid.ui.DirectGraphics
// (called members only).
package com.nokia.mid.ui;

public interface DirectGraphics {
    /** Draws ARGB pixels; the game passes manipulation 0 and format 8888 (ARGB). */
    void drawPixels(int[] argb, boolean transparency, int offset, int scanlength,
                    int x, int y, int width, int height, int manipulation, int format);
}
