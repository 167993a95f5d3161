/*
 * Stand-in for the Nokia UI API's DirectUtils, which no registry serves: only the member the game
 * calls. The DirectGraphics it returns draws on the MIDP Graphics it wraps; on MicroEmulator's
 * Swing display the alpha reaches the AWT graphics beneath, elsewhere only the RGB part is set.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

import org.microemu.device.j2se.J2SEDisplayGraphics;

public class DirectUtils {
    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void setARGBColor(int argb) {
                g.setColor(argb & 0xFFFFFF);
                if (g instanceof J2SEDisplayGraphics) {
                    ((J2SEDisplayGraphics) g).getGraphics().setColor(new java.awt.Color(argb, true));
                }
            }
        };
    }
}
