/*
 * Creates a fresh MIDI Player in the slot given by the track index, and only one track runs at a
 * time. `play` tears down the previous slot through `stop2` before it loads the new stream.
 * `stop2` frees the Player and resets `currentIndex` to -1.
 */
package app.midi;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

class MidiPlayer extends BasePlayer {

  protected final boolean setResource(String resource) {
    resourcePath = resource;
    // Setting this flag makes `openResource` treat the path as a packed file with an offset table.
    playing = true;
    return true;
  }
  public final void play(int midiIndex, int loopCount) {
    // A volume of 0 or a track already started makes the call do nothing. Starting a new track
    // therefore needs `stop2` first whenever something is playing.
    if (volume > 0 && !isPlaying()) {
      if (currentIndex >= 0) {
        stop2();
      }
      try {
        InputStream is = openResource(midiIndex);
        // An index of 7 or more overflows the seven-slot array; the exception is caught below and
        // nothing plays.
        players[midiIndex] = Manager.createPlayer(is, "audio/midi");
        // The Player is realized and then prefetched before volume is set, so the VolumeControl is
        // available and start has less delay.
        players[midiIndex].realize();
        players[midiIndex].prefetch();
        VolumeControl vc = (VolumeControl)players[midiIndex].getControl("VolumeControl");
        if (vc != null) {
          vc.setLevel(volume);
        }
        // The loop count is fixed to one pass.
        players[midiIndex].setLoopCount(1);
        players[midiIndex].start();
        // This is set only after `start` succeeds, so a failed load leaves `currentIndex` at -1
        // from the earlier `stop2`.
        currentIndex = midiIndex;
      } catch (Exception _ex) {
        _ex.printStackTrace();
      }
    }
  }
  public final void stop2() {
    try {
      if (isPlaying()) {
        players[currentIndex].stop();
        // Busy-waits until the Player leaves STARTED so deallocate and close do not run on a
        // running Player.
        while (players[currentIndex].getState() == Player.STARTED) {
          System.out.println("wait..");
        }
      }
      // This also frees a slot that is loaded but no longer started, for example a track that has
      // finished its single pass.
      if (currentIndex >= 0 && players[currentIndex] != null) {
        players[currentIndex].deallocate();
        players[currentIndex].close();
        players[currentIndex] = null;
      }
      currentIndex = -1;
    } catch (MediaException _ex) {
      _ex.printStackTrace();
    }
  }
  MidiPlayer(int playerCount) {
    this.playerCount = playerCount;
    this.currentIndex = -1;
    this.players = new Player[this.playerCount];
  }
}
