/*
 * Plays one MIDI track from a packed resource through the MIDP media API, using a single Player
 * slot. load only records the path and sets the flag that makes openStream read the packed index
 * table. play opens entry 0, builds a Player, applies the volume and starts it. stop2 stops and
 * releases that Player and resets currentIndex to -1, the value that isPlaying and setVolume in
 * the base class treat as "nothing loaded".
 */
package audio;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

class MidiPlayer extends MusicPlayer {
    MidiPlayer(int playerCount) {
        this.playerCount = playerCount;
        // -1 marks an empty slot until play succeeds.
        currentIndex = -1;
        players = new Player[this.playerCount];
    }

    protected final boolean load(String filePath) {
        resourcePath = filePath;
        playing = true;
        return true;
    }

    public final void play(int index, int loopCount) {
        // Only starts when volume is positive and nothing is in STARTED state. A track that ended
        // on its own still holds currentIndex >= 0, so stop2 runs first to free that Player.
        if (volume > 0 && isPlaying() == false) {
            if (currentIndex >= 0) {
                stop2();
            }
            try {
                // Entry 0 is always used and the loop count is fixed at 1, whatever index and
                // loopCount are passed.
                InputStream stream = openStream(0);
                players[0] = Manager.createPlayer(stream, "audio/midi");
                players[0].realize();
                players[0].prefetch();
                // getControl is only valid once the Player is realized, which is why realize and
                // prefetch come first.
                VolumeControl vc = (VolumeControl) players[0].getControl("VolumeControl");
                if (vc != null) {
                    vc.setLevel(volume);
                }
                players[0].setLoopCount(1);
                players[0].start();
                currentIndex = 0;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    public final void stop2() {
        try {
            if (isPlaying()) {
                players[currentIndex].stop();
                // Busy-waits until the Player leaves STARTED, so deallocate and close never run on
                // a started Player.
                while (players[currentIndex].getState() == Player.STARTED) {
                    System.out.println("wait..");
                }
            }

            // Runs even when playback already ended, releasing any Player still held in the slot.
            if (currentIndex >= 0 && players[currentIndex] != null) {
                players[currentIndex].deallocate();
                players[currentIndex].close();
                players[currentIndex] = null;
            }
            currentIndex = -1;
        } catch (MediaException ex) {
            ex.printStackTrace();
        }
    }
}
