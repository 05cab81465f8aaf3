/*
 * Small stand-in for Nokia's com.nokia.mid.ui.DirectUtils, written for this
 * project over plain MIDP 2.0 (not Nokia's code). Only what the game uses.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectUtils {

    private DirectUtils() {
    }

    /** Wraps a MIDP Graphics so Nokia-style pixel and image calls can be made on it. */
    public static DirectGraphics getDirectGraphics(Graphics g) {
        return new DirectGraphics(g);
    }

    /**
     * A mutable w x h image filled with argb. MIDP 2.0 mutable images are
     * opaque, so the alpha of argb is ignored here.
     */
    public static Image createImage(int w, int h, int argb) {
        Image img = Image.createImage(w, h);
        Graphics g = img.getGraphics();
        // Unlike Nokia's createImage, which keeps alpha.
        g.setColor(argb & 0xFFFFFF);
        g.fillRect(0, 0, w, h);
        return img;
    }
}
