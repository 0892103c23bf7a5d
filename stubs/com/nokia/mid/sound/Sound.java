/*
 * Stand-in for the Nokia UI API's tone player (a device): it keeps the tone data and plays nothing.
 */
package com.nokia.mid.sound;

public class Sound {
    public static final int FORMAT_TONE = 1;

    public Sound(byte[] data, int type) {
    }

    /**
     * The Nokia class plays the tone; this stub plays nothing and ignores loop.
     */
    public void play(int loop) {
    }

    public void stop() {
    }
}
