/*
 * Holds the shared state and helpers for the music players. create builds a three-slot MIDI player
 * and records its resource path. openStream positions a stream at one track inside the packed
 * resource. setVolume and isPlaying act on the player in slot currentIndex.
 */
package app.cache;

import com.obvilio.game.GameCanvas;

import javax.microedition.media.Player;

public abstract class MusicPlayerBase {
	public static final MusicPlayerBase create(int engineType,
			String resourcePath, int maxSimultaneous) {
		MidiTrackB player = null;

		player = new MidiTrackB(3);

		player.load(resourcePath);

		return player;
	}

	protected abstract boolean load(String resourcePath);

	public abstract void play(int trackIndex, int playCount);

	public abstract void stop2();

	// little-endian; the top byte keeps its sign
	private static int readInt(byte[] data, int offset, int length) {
		int ret = 0;
		// The loop walks from the last byte down, shifting left each time; {0x10, 0, 0, 0} gives
		// 16.
		for (int i = length - 1; i >= 0; i--) {
			ret <<= 8;

			if (i == length - 1) {
				ret |= data[i];
			} else {
				ret |= (data[i] & 0xff);
			}
		}

		return ret;
	}

	protected final java.io.InputStream openStream(int trackIndex) {
		java.io.InputStream stream = null;
		try {
			if (useResource) {
				// pack layout: track count, then one offset per track
				int offset = 0;
				byte[] byteArr = new byte[4];
				stream = GameCanvas.openResource(this.getClass(),
						resourcePath);
				stream.read(byteArr);
				int trackCount = readInt(byteArr, 0, byteArr.length);

				// Every table entry is read, so the stream ends just past the table whatever
				// trackIndex is; only the entry at trackIndex is kept.
				for (int i = 0; i < trackCount; i++) {
					int segmentSize = 0;
					stream.read(byteArr);

					if (i == trackIndex) {
						segmentSize = readInt(byteArr, 0, byteArr.length);
						offset = segmentSize;
					}
				}

				// The skip counts from the end of the table. With two tracks and entries {0, 500},
				// track 1 skips 500 bytes after the first 12. A trackIndex outside the table skips
				// nothing.
				stream.skip(offset);
			} else {
				StringBuffer name = new StringBuffer();
				name.append("/res/");
				name.append((String) null);
				stream = GameCanvas.openResource(getClass(), name.toString());
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return stream;
	}

	public final void setVolume(int value) {
		// The value is stored even when idle so the next play uses it; a value of 0 or less makes
		// play do nothing.
		volume = value;
		if (isPlaying()) {
			javax.microedition.media.control.VolumeControl volumeControl = (javax.microedition.media.control.VolumeControl) players[currentIndex]
					.getControl("VolumeControl");

			if (volumeControl != null) {
				volumeControl.setLevel(volume);
			}
		}
	}

	public final boolean isPlaying() {
		return currentIndex >= 0 && players[currentIndex] != null
				&& players[currentIndex].getState() == Player.STARTED;
	}

	protected String resourcePath;
	protected Player[] players;
	protected int volume = 80;
	protected int currentIndex;
	protected int capacity;
	protected boolean useResource;
}
