// Stand-in written for this project for Nokia UI API's com.nokia.mid.ui.FullCanvas
// (called members only), built on MIDP 2.0's Canvas.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
