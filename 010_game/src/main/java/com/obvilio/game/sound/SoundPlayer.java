package com.obvilio.game.sound;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

import com.obvilio.util.ResourceUtil;

/**
 * Music from a pack of MIDI files, one player slot per track. play() does nothing while a track
 * is playing, so callers may ask for their track every frame.
 */
public final class SoundPlayer {

    private final Player[] players;
    private final String path;
    private int current = -1;
    private int volume = 80;

    private SoundPlayer(String path, int slots) {
        this.path = path;
        players = new Player[slots];
    }

    /** A MIDI player over the pack at path with the given number of track slots. */
    public static SoundPlayer create(int type, String path, int slots) {
        return new SoundPlayer(path, slots);
    }

    /**
     * Only a playing track takes the new level now. Any later play() starts at the stored level.
     */
    public void setVolume(int level) {
        volume = level;
        if (isPlaying()) {
            VolumeControl vc = (VolumeControl) players[current].getControl("VolumeControl");
            if (vc != null) {
                vc.setLevel(volume);
            }
        }
    }

    public boolean isPlaying() {
        return current >= 0 && players[current] != null && players[current].getState() == Player.STARTED;
    }

    public void play(int track, int loops) {
        // A level of 0 or below plays nothing. A playing track, even a different one, is never
        // replaced; call stop() first to change tracks.
        if (volume <= 0 || isPlaying()) {
            return;
        }
        // Closes the previous track's player, if one is held, before a new one is made.
        stop();
        try {
            InputStream in = ResourceUtil.openStream(path, track);
            players[track] = Manager.createPlayer(in, "audio/midi");
            // getControl throws IllegalStateException on an unrealized player, so realize must
            // come before the volume is set.
            players[track].realize();
            players[track].prefetch();
            VolumeControl vc = (VolumeControl) players[track].getControl("VolumeControl");
            if (vc != null) {
                vc.setLevel(volume);
            }
            players[track].setLoopCount(loops);
            players[track].start();
            // current is set only once start() returns. After a failure it stays -1, isPlaying()
            // is false, and the next play() tries again.
            current = track;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void stop() {
        if (current < 0 || players[current] == null) {
            return;
        }
        try {
            players[current].stop();
            players[current].close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Cleared even if stop or close threw, so the next play() builds a fresh player.
        players[current] = null;
        current = -1;
    }
}
