// Stand-in for the phone's Nokia sound class of this name, which no package registry serves: it hands
// the sound to an MMAPI Player. Without a sound device the emulator may refuse a format, so every
// failure leaves the sound silent.
package com.nokia.mid.sound;

import java.io.ByteArrayInputStream;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class Sound {

    public static final int FORMAT_TONE = 1;
    public static final int FORMAT_WAV = 5;

    private Player player;

    public Sound(byte[] data, int type) {
        try {
            player = Manager.createPlayer(new ByteArrayInputStream(data),
                    type == FORMAT_WAV ? "audio/x-wav" : "audio/x-tone-seq");
            player.realize();
        } catch (Throwable e) {
            player = null;
        }
    }

    public void play(int loop) {
        try {
            player.setLoopCount(loop == 0 ? -1 : loop);
            player.start();
        } catch (Throwable e) {
        }
    }

    public void stop() {
        try {
            player.stop();
        } catch (Throwable e) {
        }
    }

    /** gain runs from 0 to 255. */
    public void setGain(int gain) {
        try {
            ((VolumeControl) player.getControl("VolumeControl")).setLevel(gain * 100 / 255);
        } catch (Throwable e) {
        }
    }
}
