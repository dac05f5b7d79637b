/*
 * Plays MIDI tracks through one javax.microedition.media Player per track slot, with at most one
 * playing, tracked by currentSlot. play gets the track bytes from openTrack, then builds, realizes
 * and prefetches a player, applies the stored volume and loop count, and starts it. stop2 stops
 * the current player, then deallocates, closes and clears its slot.
 */
package sound;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

class MidiPlayer extends SoundPlayer {

    MidiPlayer(int slots) {
        this.slotCount = slots;
        // -1 means no slot holds a player.
        this.currentSlot = -1;
        this.players = new Player[slots];
    }

    protected final boolean setResource(String path) {
        // Only records the path; loaded = true makes openTrack read tracks from the packed file.
        this.resourcePath = path;
        this.loaded = true;
        return true;
    }

    public final void play(int track, int loopCount) {
        // Does nothing at volume 0 or while a track plays, so switching tracks needs stop2 first.
        // A finished but unreleased player is released here.
        if (this.volume > 0 && !this.isPlaying()) {
            if (this.currentSlot >= 0) {
                this.stop2();
            }

            try {
                InputStream stream = this.openTrack(track);
                // track doubles as the slot index, so it must be below slotCount.
                this.players[track] = Manager.createPlayer(stream, "audio/midi");
                this.players[track].realize();
                this.players[track].prefetch();
                VolumeControl control;
                if ((control = (VolumeControl)this.players[track].getControl("VolumeControl")) != null) {
                    control.setLevel(this.volume);
                }

                this.players[track].setLoopCount(loopCount);
                this.players[track].start();
                // Set only after start succeeds; on an exception currentSlot stays -1.
                this.currentSlot = track;
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    public final void stop2() {
        try {
            if (this.isPlaying()) {
                this.players[this.currentSlot].stop();

                // 等待播放器离开 STARTED 状态
                while(this.players[this.currentSlot].getState() == 400) {
                    System.out.println("wait..");
                }
            }

            // Runs even when nothing is playing, so players that finished on their own are also
            // released.
            if (this.currentSlot >= 0 && this.players[this.currentSlot] != null) {
                this.players[this.currentSlot].deallocate();
                this.players[this.currentSlot].close();
                this.players[this.currentSlot] = null;
            }

            this.currentSlot = -1;
        } catch (MediaException e) {
            e.printStackTrace();
        }

    }
}
