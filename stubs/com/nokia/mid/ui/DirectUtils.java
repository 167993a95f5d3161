/*
 * Stand-in for the Nokia UI API's DirectUtils, which no registry serves: only the member the game
 * calls. The DirectGraphics it returns draws on the MIDP Graphics it wraps; on MicroEmulator's
 * Swing display the alpha reaches the AWT graphics beneath, elsewhere only the RGB part is set.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils {
    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void setARGBColor(int argb) {
                // Only the RGB part is set here. Nokia's setARGBColor keeps the alpha for the
                // drawing that follows.
                g.setColor(argb & 0xFFFFFF);
                // MicroEmulator's MIDlet class loader loads a copy of its J2SEDisplayGraphics of its
                // own, which the host's g is no instance of: its AWT graphics is reached through
                // g's own class.
                try {
                    Object awt = g.getClass().getMethod("getGraphics").invoke(g);
                    if (awt instanceof java.awt.Graphics) {
                        ((java.awt.Graphics) awt).setColor(new java.awt.Color(argb, true));
                    }
                } catch (Exception e) {
                    // not MicroEmulator's Swing display: only the RGB part is set
                }
            }
        };
    }
}
