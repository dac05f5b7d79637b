/*
 * Plays one MIDI track at a time from a packed resource. play gets the track's stream from
 * openStream, then builds, configures and starts a Player in that track's slot. stop2 stops and
 * releases the held player and marks the slot empty.
 */
package app.cache;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

class MidiPlayer extends MusicPlayerBase {
	/**
	 * The slot count is fixed here, and a currentIndex of -1 means no player is held.
	 */
	MidiPlayer(int capacity) {
		this.capacity = capacity;
		currentIndex = -1;
		players = new Player[capacity];
	}

	protected final boolean load(String resourcePath) {
		this.resourcePath = resourcePath;
		useResource = true;
		return true;
	}

	public final void play(int trackIndex, int playCount) {
		// Nothing happens at volume 0 or while a track is playing; otherwise a held player that
		// has already finished is released first.
		if (volume > 0 && !isPlaying()) {
			if (currentIndex >= 0)
				stop2();

			try {
				java.io.InputStream inputStream = openStream(trackIndex);
				players[trackIndex] = Manager.createPlayer(inputStream,
						"audio/midi");
				players[trackIndex].realize();
				players[trackIndex].prefetch();
				javax.microedition.media.control.VolumeControl volumeControl = null;
				if ((volumeControl = (javax.microedition.media.control.VolumeControl) players[trackIndex]
						.getControl("VolumeControl")) != null) {
					volumeControl.setLevel(volume);
				}
				players[trackIndex].setLoopCount(playCount);
				players[trackIndex].start();
				// This is set only after start succeeds, so a failure leaves currentIndex at the
				// -1 that stop2 set.
				currentIndex = trackIndex;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public final void stop2() {
		try {
			if (isPlaying()) {
				players[currentIndex].stop();
				while (players[currentIndex].getState() == Player.STARTED) {
					System.out.println("wait..");
				}
			}
			if (currentIndex >= 0 && players[currentIndex] != null) {
				players[currentIndex].deallocate();
				players[currentIndex].close();
				players[currentIndex] = null;
			}
			currentIndex = -1;
		} catch (MediaException e) {
			e.printStackTrace();
		}
	}
}
