/*
 * Plays sounds through media players, one per entry of a resource pack. The constructor opens
 * entry i with ResourceReader.openStream and realizes a Player of content type array[i]. Entries
 * that fail stay null and setVolume skips them. play starts only the first player, and
 * playingIndex, -1 until that start, tells isPlaying and stop which player to check.
 */
package com.obvilio.ui;

import java.io.InputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

final class MediaSound extends AudioPlayer
{
	private Player[] players;

	public MediaSound(final String name, final String[] array) {
		this.players = new Player[array.length];
		this.playingIndex = -1;
		this.volume = 100;
		for (int i = 0; i < this.players.length; ++i) {
			try {
				final InputStream openStream = ResourceReader.openStream(name, i);
				this.players[i] = Manager.createPlayer(openStream, array[i]);
				this.players[i].realize();
			}
			catch (Exception ex) {
				this.players[i] = null;
			}
		}
		// Pushes the default level of 100 to every realized player that offers a volume control.
		this.setVolume(this.volume);
	}

	public final void play(final int n, final int loopCount) {
		try {
			// A level of zero or less makes play do nothing.
			if (this.volume <= 0) {
				return;
			}
			if (!this.isPlaying() && this.players[0] != null) {
				this.players[0].setLoopCount(1);
				this.players[0].start();
				this.playingIndex = 0;
			}
		}
		catch (MediaException ex) {
		}
	}

	public final void stop(final boolean unrealize) {
		try {
			if (this.isPlaying()) {
				this.players[this.playingIndex].stop();
			}
		}
		catch (MediaException ex) {
		}
	}

	public final void setVolume(final int levelRelative) {
		for (int i = 0; i < this.players.length; ++i) {
			if (this.players[i] == null) {
				continue;
			}
			final VolumeControl volumeControl = (VolumeControl)((Controllable)this.players[i]).getControl("VolumeControl");
			if (volumeControl != null) {
				volumeControl.setLevel(levelRelative);
				// volume only records a level that some control accepted, so with no volume
				// controls it keeps its earlier value.
				this.volume = levelRelative;
			}
		}
	}

	private boolean isPlaying() {
		// 400 is Player.STARTED, so a player that has finished or been stopped counts as not
		// playing.
		return this.playingIndex >= 0 && this.players[this.playingIndex].getState() == 400;
	}
}
