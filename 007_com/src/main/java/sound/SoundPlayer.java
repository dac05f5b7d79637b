package sound;

import com.obvilio.effects.ResourceReader;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Plays one MIDI track at a time from a pack resource (entry count, offsets, then the files).
 */
public final class SoundPlayer {
	private String packName;
	private Player player;
	private int volume = 80;
	private int track = -1;
	private int loops;

	/**
	 * The first and last arguments (player kind and slot count) are not used; one player is kept.
	 */
	public static SoundPlayer create(int kind, String packName, int slots) {
		SoundPlayer soundPlayer = new SoundPlayer();
		soundPlayer.packName = packName;
		return soundPlayer;
	}

	/**
	 * Starts track n, loops times (-1 repeats for ever). Nothing plays at volume 0; a track that
	 * cannot be opened or played stays silent.
	 */
	public final void play(int n, int loops) {
		// Closing the previous player first keeps at most one player open, even when the new track
		// fails to start.
		stop();
		// Track and loops are stored before the volume check, so enable() can start this track
		// once the volume is above 0 again.
		this.track = n;
		this.loops = loops;
		if (volume <= 0) {
			return;
		}
		try {
			InputStream is = ResourceReader.openEntry(packName, n);
			player = Manager.createPlayer(is, "audio/midi");
			player.realize();
			player.prefetch();
			player.setLoopCount(loops);
			applyVolume();
			player.start();
		} catch (Exception e) {
			// A failed open leaves player null, so a later enable() tries the same track again.
			player = null;
		}
	}

	public final void stop() {
		if (player != null) {
			try {
				player.stop();
				player.deallocate();
				player.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The player is dropped even when stopping or closing threw, so the next play() never
			// reuses it.
			player = null;
		}
	}

	/** 0 turns the sound off: the playing track stops and later tracks stay silent. */
	public final void setVolume(int volume) {
		this.volume = volume;
		if (volume <= 0) {
			stop();
		} else {
			applyVolume();
		}
	}

	/** Turns the sound back on: the last track starts again if it is not playing. */
	public final void enable() {
		if (track >= 0 && volume > 0 && (player == null || player.getState() != Player.STARTED)) {
			play(track, loops);
		}
	}

	private void applyVolume() {
		if (player != null) {
			VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
			if (control != null) {
				// VolumeControl levels run from 0 to 100; the default of 80 is applied to every
				// new player.
				control.setLevel(volume);
			}
		}
	}
}
