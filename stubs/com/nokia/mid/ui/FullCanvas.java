// Stand-in for com.nokia.mid.ui.FullCanvas, the class a Nokia phone provides (Nokia UI API).
// No registry serves it; this keeps only what ZooCanvas uses: a Canvas that fills the screen.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Unlike Nokia's class, this stub defines no soft-key or arrow constants.
 */
public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
