/*
 * Stand-in for the Nokia UI API's FullCanvas, which no package registry serves: a plain
 * MIDP Canvas that turns full-screen mode on. Nothing else of the Nokia API is provided.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
