/*
 * Plays MIDI tracks kept in a packed resource. `create` builds the concrete player and gives it
 * the resource path, and subclasses then call `openResource` to get a stream positioned at one
 * track. The player slots array, `currentIndex` (-1 when nothing is loaded) and `volume` are
 * shared with subclasses, so `setVolume` and `isPlaying` work on whichever slot the subclass last
 * started.
 */
package app.midi;

import java.io.InputStream;

import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public abstract class BasePlayer {
  protected Player[] players;
  protected int currentIndex;
  protected String resourcePath;
  protected boolean playing;
  protected int playerCount;
  protected int volume = 80;
  /**
   * Always builds a MidiPlayer with seven player slots, so a track index passed to `play` must be
   * 0 to 6.
   */
  public static final BasePlayer create(int playerType, String resourcePath, int playerCount) {
    BasePlayer player = new MidiPlayer(7);
    player.setResource(resourcePath);
    return player;
  }
  /**
   * Builds the int little-endian from bytes 0 to 3. Byte 3 is taken with its sign and shifted to
   * the top, and the others are masked to 0..255. For example, bytes {0x10, 0x02, 0, 0} give
   * 0x0210 = 528.
   */
  private int readInt32(byte[] data, int offset, int length) {
    int ret = 0;
    for (int i = 3; i >= 0; --i) {
      ret <<= 8;
      ret = (i == 3) ? (0 | data[3]) : (ret | (data[i] & 0xff));
    }
    return ret;
  }
  /**
   * Any exception is printed and the stream built so far, possibly null, is returned, so callers
   * must cope with a null or partly read stream.
   */
  protected final InputStream openResource(int midiIndex) {
    InputStream is = null;
    try {
      int offset = 0;
      // The `playing` flag picks the packed layout; MidiPlayer.setResource sets it to true.
      if (playing) {
        // packed file: entry count, then one offset per entry
        final byte[] bytes = new byte[4]; // int32:4bytes
        is = getClass().getResourceAsStream(resourcePath);
        is.read(bytes);
        int count = readInt32(bytes, 0, 4);
        // The loop reads every header entry and not just the wanted one, so the stream ends up
        // just past the whole offset table.
        for (int i = 0; i < count; ++i) {
          is.read(bytes);
          if (i == midiIndex) {
            offset = readInt32(bytes, 0, 4);
          }
        }
        // The offset counts from the end of the table. With 3 entries the header is 16 bytes, so
        // an entry offset of 500 leaves the stream at byte 516.
        is.skip(offset);
      } else {
        StringBuffer sb = new StringBuffer(); 
        sb.append("/res/").append((String) null);
        is = getClass().getResourceAsStream(sb.toString());
      }
    } catch (Exception _ex) {
      _ex.printStackTrace();
    }
    return is;
  }
  protected abstract boolean setResource(String resource);
  public final void setVolume(int volume) {
    // The level is always stored, so a later `play` uses it even when no track is running now.
    this.volume = volume;
    if (isPlaying()) {
      VolumeControl vc = (VolumeControl)players[currentIndex].getControl("VolumeControl");
      if (vc != null) {
        vc.setLevel(this.volume);
      }
    }
  }
  public abstract void play(int midiIndex, int loopCount);
  public final boolean isPlaying() {
    // A slot counts as playing only while its Player is in the STARTED state; a track that is
    // prefetched or has been stopped returns false.
    return (currentIndex >= 0) && (players[currentIndex] != null) && (players[currentIndex].getState() == Player.STARTED);
  }
  public abstract void stop2();
}
