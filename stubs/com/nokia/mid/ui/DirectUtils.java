package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Stand-in for the phone's Nokia UI API (not served by any registry): hands out a DirectGraphics
 * that draws through a MIDP 2.0 RGB image, which MicroEmulator blends by its alpha (its drawRGB
 * replaces the pixels instead).
 */
public class DirectUtils {

    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width, int height, int manipulation, int format) {
                int[] argb = new int[width * height];
                for (int row = 0; row < height; row++) {
                    for (int col = 0; col < width; col++) {
                        int p = pixels[offset + row * scanlength + col] & 0xffff;
                        // Each 4-bit channel n becomes the 8-bit n * 17 (0xn -> 0xnn).
                        int a = transparency ? (p >> 12) * 17 : 0xff;
                        argb[row * width + col] = a << 24 | ((p >> 8) & 15) * 17 << 16 | ((p >> 4) & 15) * 17 << 8 | (p & 15) * 17;
                    }
                }
                g.drawImage(Image.createRGBImage(argb, width, height, transparency), x, y, Graphics.LEFT | Graphics.TOP);
            }
        };
    }
}
