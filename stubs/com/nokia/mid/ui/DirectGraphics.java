/*
 * Stand-in for the Nokia UI API's DirectGraphics, which no registry serves: only the member the
 * game calls. DirectUtils.getDirectGraphics hands out the implementation.
 */
package com.nokia.mid.ui;

public interface DirectGraphics {
    /** Sets the colour for the following drawing, with alpha in the top byte of argb. */
    void setARGBColor(int argb);
}
