/*
 * Contract for drawables: draw at a position, report bounds, say if fixed.
 */
package com.obvilio.engine;

import javax.microedition.lcdui.Graphics;

public interface Drawable {
    void draw(final Graphics graphics, final int x, final int y);

    int[] getBounds();

    boolean isFixed();
}
