package com.nokia.mid.sound;

/**
 * Stand-in for the phone's Nokia sound API (not served by any registry): the tone player is a
 * device, so playing and stopping are only reported on standard output; the tone data is kept,
 * not decoded.
 */
public class Sound {

    public static final int FORMAT_TONE = 1;

    private final byte[] data;

    public Sound(byte[] data, int type) {
        this.data = data;
    }

    public void setGain(int gain) {
    }

    public void play(int loops) {
        System.out.println("Sound.play: " + data.length + " bytes, loops " + loops);
    }

    public void stop() {
        System.out.println("Sound.stop: " + data.length + " bytes");
    }
}
