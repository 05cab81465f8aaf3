/*
 * Small stand-in for Nokia's com.nokia.mid.ui.DirectGraphics, written for
 * this project over plain MIDP 2.0 (not Nokia's code). Only what the game
 * uses: 4444 pixels as an RGB image, images through drawRegion, and the
 * manipulation flags (rotation counter-clockwise first, then the flips).
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectGraphics {

    public static final int FLIP_HORIZONTAL = 0x2000;
    public static final int FLIP_VERTICAL = 0x4000;
    public static final int ROTATE_90 = 90;
    public static final int ROTATE_180 = 180;
    public static final int ROTATE_270 = 270;
    public static final int TYPE_USHORT_4444_ARGB = 4444;

    /* MIDP 2.0 drawRegion transform for [rotation/90][flips], flips = H|V<<1
       (numbers of javax.microedition.lcdui.game.Sprite.TRANS_*). */
    private static final int[][] TRANS = {
        {0, 2, 1, 3},
        {6, 7, 4, 5},
        {3, 1, 2, 0},
        {5, 4, 7, 6}
    };

    private final Graphics g;

    DirectGraphics(Graphics g) {
        this.g = g;
    }

    public void setARGBColor(int argb) {
        g.setColor(argb & 0xFFFFFF);
    }

    private static int rotation(int manipulation) {
        int r = manipulation & 0x1FFF;
        return ((r % 360 + 360) % 360) / 90;
    }

    private static int flips(int manipulation) {
        return ((manipulation & FLIP_HORIZONTAL) != 0 ? 1 : 0)
             | ((manipulation & FLIP_VERTICAL) != 0 ? 2 : 0);
    }

    public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
        if (img == null) {
            throw new NullPointerException();
        }
        if (anchor == 0) {
            anchor = Graphics.TOP | Graphics.LEFT;
        }
        int t = TRANS[rotation(manipulation)][flips(manipulation)];
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), t, x, y, anchor);
    }

    /** Only format 4444 (TYPE_USHORT_4444_ARGB) is supported. */
    public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
                           int x, int y, int width, int height, int manipulation, int format) {
        if (format != TYPE_USHORT_4444_ARGB) {
            throw new IllegalArgumentException("format " + format);
        }
        if (width <= 0 || height <= 0) {
            return;
        }
        int rot = rotation(manipulation);
        boolean flipH = (manipulation & FLIP_HORIZONTAL) != 0;
        boolean flipV = (manipulation & FLIP_VERTICAL) != 0;
        int ow = (rot & 1) != 0 ? height : width;
        int oh = (rot & 1) != 0 ? width : height;
        int[] out = new int[width * height];
        for (int sy = 0; sy < height; sy++) {
            int row = offset + sy * scanlength;
            for (int sx = 0; sx < width; sx++) {
                int v = pixels[row + sx];
                int a = transparency ? ((v >> 12) & 15) * 0x11 : 0xFF;
                int c = (a << 24) | ((v >> 8) & 15) * 0x110000 | ((v >> 4) & 15) * 0x1100 | (v & 15) * 0x11;
                // rotate counter-clockwise
                int dx, dy;
                switch (rot) {
                    case 1:  dx = sy;             dy = width - 1 - sx;  break;
                    case 2:  dx = width - 1 - sx; dy = height - 1 - sy; break;
                    case 3:  dx = height - 1 - sy; dy = sx;             break;
                    default: dx = sx;             dy = sy;
                }
                if (flipV) {
                    dy = oh - 1 - dy;
                }
                if (flipH) {
                    dx = ow - 1 - dx;
                }
                out[dy * ow + dx] = c;
            }
        }
        // Not g.drawRGB: MicroEmulator 2.0.4 copies drawRGB pixels straight into the target
        // (no alpha blending, no clip, no translate). An RGB image drawn with drawImage gets all three.
        g.drawImage(Image.createRGBImage(out, ow, oh, transparency), x, y, Graphics.TOP | Graphics.LEFT);
    }
}
