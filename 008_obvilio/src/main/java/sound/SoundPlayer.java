package sound;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

import com.obvilio.util.StreamUtil;

/**
 * Plays the MIDI tracks of one resource pack, one track at a time.
 */
public final class SoundPlayer {
	private final String path;
	private int volume = 80;
	private Player player;

	private SoundPlayer(String path) {
		this.path = path;
	}

	// kind and slots are not needed: every track is a MIDI entry of the pack
	public static SoundPlayer create(int kind, String path, int slots) {
		return new SoundPlayer(path);
	}

	public void play(int track, int loopCount) {
		// Closing the current player first keeps at most one player open, so a new track never
		// plays over the last one.
		stop();
		try {
			player = Manager.createPlayer(StreamUtil.openResourceAt(path, track), "audio/midi");
			player.realize();
			player.prefetch();
			VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
			if (control != null) {
				control.setLevel(volume);
			}
			// The count goes to the Player unchanged; in MIDP, -1 loops without end.
			player.setLoopCount(loopCount);
			player.start();
		} catch (Exception e) {
			// Any failure closes the half-built player, so player stays null and setVolume then
			// only stores the level.
			e.printStackTrace();
			stop();
		}
	}

	public void stop() {
		if (player != null) {
			player.close();
			player = null;
		}
	}

	// The level is kept for the next track when nothing plays.
	public void setVolume(int level) {
		volume = level;
		if (player != null) {
			VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
			if (control != null) {
				control.setLevel(level);
			}
		}
	}
}
