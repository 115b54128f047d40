/*
 * Loads six sound resources into memory, then plays sounds on a background thread in response to
 * requests posted through GameCanvas.instance.soundRequest and soundIndex. loadResources must run
 * first: it allocates the player, data and stream arrays and starts the thread. The run loop plays
 * the requested index whenever soundRequest is 1, and otherwise waits on lock until wakeIfPending
 * notifies it. playSound builds a Player or Sound when none exists, stops the previous sound and
 * restarts the chosen one from the beginning. playerUpdate restarts looping sounds when they reach
 * the end.
 */
import com.nokia.mid.sound.Sound;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * Plays one sound at a time on its own low-priority thread, which sleeps until wakeIfPending reports a
 * pending request.
 */
final class SoundPlayer extends Thread implements PlayerListener  {
    /**
     * Indexed by the media type stored in mediaTypes, so type 2 selects "audio/midi".
     */
    String[] mimeTypes = {
        "audio/amr",
        "audio/wav",
        "audio/midi",};
    // Pairs per sound: media type, loop flag
    int[] mediaTypes = {
        2, 0,
        2, 0,
        2, 0,
        2, 0,
        2, 0,
        2, 1,};
    /**
     * Types 3 and 4 skip mimeTypes and use the Nokia Sound API instead; every entry in mediaTypes
     * is 2, so every sound here goes through a MIDI Player.
     */
    final int MT_SOUND_TONE = 3;
    final int MT_SOUND_WAV = 4;
    /**
     * Sound i uses resourcePaths[i] together with mediaTypes[2*i] and mediaTypes[2*i+1]; an empty
     * path is skipped during loading.
     */
    String[] resourcePaths = {
        "/26",
        "/12",
        "/22",
        "/24",
        "/23",
        "/9",};

    /**
     * While true, wakeIfPending sends no notify; each sound operation sets it and then restores the
     * saved value.
     */
    volatile boolean busy = true;
    /**
     * The constructor sets lock to the thread object itself, so run waits on it and wakeIfPending
     * notifies it while holding this object's monitor.
     */
    volatile SoundPlayer lock;

    /**
     * currentIndex is the sound last started or prefetched, or -1 for none. previousIndex is the
     * one stopCurrent last released, so playSound can rebuild its player in advance.
     */
    volatile int currentIndex = -1;
    volatile int previousIndex = -1;

    Player[] players;
    byte[][] soundData;
    ByteArrayInputStream[] streams;
    Sound[] sounds = new Sound[resourcePaths.length];

    public final void playerUpdate(Player player, String event, Object eventData) {
        if (GameCanvas.instance.destroyed) {
            return;
        }
        // Only END_OF_MEDIA while a sound is current and its loop flag is 1 restarts
        // players[currentIndex]; with the table above that is index 5.
        if (event == PlayerListener.END_OF_MEDIA && currentIndex != -1 && mediaTypes[currentIndex * 2 + 1] == 1) {
            try {
                players[currentIndex].start();
            } catch (Exception e) {
            }
        }
    }


    SoundPlayer() {
        lock = this;
    }

    final void loadResources() {
        currentIndex = -1;
        previousIndex = currentIndex;
        players = new Player[resourcePaths.length];
        soundData = new byte[resourcePaths.length][];
        streams = new ByteArrayInputStream[resourcePaths.length];

        // Each resource is read twice: once in 1024-byte chunks to count its length, then again to
        // fill an array of exactly that size. A failed read leaves soundData[i] and streams[i]
        // null.
        for (int i = 0; i < resourcePaths.length; i++) {
            byte[] buffer = new byte[1024];
            if (resourcePaths[i].length() > 0) {
                try {
                    DataInputStream in = new DataInputStream(new Object().getClass().getResourceAsStream(resourcePaths[i]));
                    int size = 0, bytesRead;
                    while ((bytesRead = in.read(buffer)) != -1) {
                        size += bytesRead;
                    }
                    in.close();
                    soundData[i] = new byte[size];
                    in = new DataInputStream(new Object().getClass().getResourceAsStream(resourcePaths[i]));
                    in.readFully(soundData[i]);
                    in.close();
                    streams[i] = new ByteArrayInputStream(soundData[i]);
                } catch (Exception e) {
                }
            }
        }

        // Any stale request is cleared before the thread starts. busy stays true until this point,
        // so wakeIfPending sends no notify before the thread is running.
        GameCanvas.instance.soundRequest = -1;
        lock.start();
        lock.setPriority(Thread.MIN_PRIORITY);
        busy = false;
    }

    final void preloadAll() {
        for (int i = 0; i < resourcePaths.length; i++) {
            if (players[i] == null && sounds[i] == null) {
                createPlayer(i);
            }
        }
    }

    private void createPlayer(int soundIndex) {
        // Saving and restoring busy keeps nested calls from playSound from clearing it early.
        boolean wasBusy = this.busy;
        this.busy = true;

        try {
            if (mediaTypes[soundIndex * 2] == MT_SOUND_TONE) {
                sounds[soundIndex] = new Sound(GameCanvas.instance.readByteArray(soundIndex), Sound.FORMAT_TONE);
            } else if (mediaTypes[soundIndex * 2] == MT_SOUND_WAV) {
                sounds[soundIndex] = new Sound(soundData[soundIndex], Sound.FORMAT_WAV);
            } else {
                // reset rewinds the shared stream so that a player rebuilt after releasePlayer
                // reads the data from the start.
                streams[soundIndex].reset();
                players[soundIndex] = Manager.createPlayer(streams[soundIndex], mimeTypes[mediaTypes[soundIndex * 2]]);
                players[soundIndex].addPlayerListener(this);
                players[soundIndex].realize();
            }
        } catch (Exception e) {
        }

        this.busy = wasBusy;
    }

    final synchronized void stopCurrent() {
        boolean wasBusy = this.busy;
        this.busy = true;

        if (currentIndex != -1) {
            releasePlayer(currentIndex);
            previousIndex = currentIndex;
            currentIndex = -1;
        }

        this.busy = wasBusy;
    }

    final synchronized void stopAll() {
        boolean wasBusy = this.busy;
        this.busy = true;

        for (int i = 0; i < resourcePaths.length; i++) {
            releasePlayer(i);
        }

        this.busy = wasBusy;
        // Dropping the pending request keeps run from restarting a sound that was just stopped.
        GameCanvas.instance.soundRequest = -1;
    }

    private void releasePlayer(int index) {
        boolean wasBusy = this.busy;
        this.busy = true;

        // Player-backed sounds are closed and set to null, so the next playSound rebuilds them;
        // Sound objects are only stopped and kept.
        if (players[index] != null || sounds[index] != null) {
            if (mediaTypes[index * 2] == MT_SOUND_TONE || mediaTypes[index * 2] == MT_SOUND_WAV) {
                try {
                    sounds[index].stop();
                } catch (Exception e) {
                }
            } else {
                try {
                    players[index].close();
                } catch (Exception e) {
                }
                players[index] = null;
                System.gc();
            }
        }
        this.busy = wasBusy;
    }

    final synchronized void playSound(int soundIndex, int action) {
        boolean wasBusy = this.busy;
        this.busy = true;

        if (players[soundIndex] == null && sounds[soundIndex] == null) {
            createPlayer(soundIndex);
        }

        // action 2 only prefetches, anything else plays
        if (action == 2) {
            // Prefetch mode also rebuilds the player that stopCurrent released last, so switching
            // back to it needs no reload.
            if (previousIndex != -1 && players[previousIndex] == null) {
                createPlayer(previousIndex);
            }

            try {
                if (mediaTypes[soundIndex * 2] == MT_SOUND_TONE || mediaTypes[soundIndex * 2] == MT_SOUND_WAV) {
                } else {
                    players[soundIndex].prefetch();
                    currentIndex = soundIndex;
                }
            } catch (Exception e) {
            }

        } else {
            try {
                // Replaying the current index skips stopCurrent and only rewinds. For example,
                // playSound(5, 1) while sound 5 plays restarts it at time 0 instead of closing it.
                if (currentIndex != soundIndex) {
                    stopCurrent();
                }

                if (mediaTypes[soundIndex * 2] == MT_SOUND_TONE || mediaTypes[soundIndex * 2] == MT_SOUND_WAV) {
                    sounds[soundIndex].play(1);
                    sounds[soundIndex].setGain(191);
                } else {
                    try {
                        // stop and setMediaTime(0) rewind a player that is already playing; their
                        // failure is ignored, so start still runs.
                        players[soundIndex].stop();
                        players[soundIndex].setMediaTime(0L);
                    } catch (Exception e) {
                    }
                    players[soundIndex].start();
                    try {
                        ((VolumeControl) players[soundIndex].getControl("VolumeControl")).setLevel(75);
                    } catch (Exception e) {
                    }

                    if (previousIndex != -1 && players[previousIndex] == null) {
                        createPlayer(previousIndex);
                    }
                }

                // Reached only if nothing above threw, so currentIndex keeps its old value when
                // playback fails.
                currentIndex = soundIndex;
            } catch (Exception e) {
            }

        }

        this.busy = wasBusy;
    }

    final void wakeIfPending() {
        // Skips the notify when busy or when no request is pending.
        if (busy || GameCanvas.instance.soundRequest == -1) {
            return;
        }
        synchronized (this) {
            try {
                lock.notify();
            } catch (Exception e) {
            }
        }
    }

    public final void run() {
        while (!GameCanvas.instance.destroyed) {
            // A value of 1 means play soundIndex. The flag is cleared before playing, so a request
            // posted during playback is picked up on the next pass.
            if (GameCanvas.instance.soundRequest == 1) {
                GameCanvas.instance.soundRequest = -1;

                playSound(GameCanvas.instance.soundIndex, 1);
            }

            synchronized (this) {
                try {
                    // A request made since the check above is played without waiting.
                    if (GameCanvas.instance.soundRequest != 1) {
                        lock.wait();
                    }
                } catch (Exception e) {
                }
            }
        }
    }
}
