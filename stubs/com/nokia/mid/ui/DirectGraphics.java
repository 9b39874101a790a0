/*
 * Stand-in for the Nokia UI API's DirectGraphics, which no registry serves and MicroEmulator
 * lacks: only the horizontal mirror that the game draws with.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {
    int FLIP_HORIZONTAL = 0x2000;

    /** Draws img at (x, y) by anchor, mirrored when manipulation holds FLIP_HORIZONTAL. */
    void drawImage(Image img, int x, int y, int anchor, int manipulation);
}
