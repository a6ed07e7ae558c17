package com.nokia.mid.ui;

/**
 * Stand-in for the phone's Nokia UI API (not served by any registry): the extra drawing calls
 * of a Graphics, obtained from DirectUtils.getDirectGraphics.
 */
public interface DirectGraphics {

    /**
     * Draws width x height pixels taken from pixels at offset, scanlength apart per row, at x, y.
     * The pixels are read as format 4444 (ARGB, 4 bits each), the one the game passes; no
     * manipulation is applied.
     */
    void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width, int height, int manipulation, int format);
}
