package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Stand-in for the phone's Nokia UI API (not served by any registry): a canvas that takes the
 * whole screen and receives the soft keys, which send the key codes below.
 */
public abstract class FullCanvas extends Canvas {

    public static final int KEY_SOFTKEY1 = -6;
    public static final int KEY_SOFTKEY2 = -7;

    protected FullCanvas() {
        setFullScreenMode(true);
    }

    /**
     * As on the phone, the keys 2, 4, 6 and 8 also give the game actions UP, LEFT, RIGHT and
     * DOWN; MicroEmulator's own mapping gives them none.
     */
    public int getGameAction(int keyCode) {
        switch (keyCode) {
            case KEY_NUM2:
                return UP;
            case KEY_NUM4:
                return LEFT;
            case KEY_NUM6:
                return RIGHT;
            case KEY_NUM8:
                return DOWN;
            default:
                return super.getGameAction(keyCode);
        }
    }
}
