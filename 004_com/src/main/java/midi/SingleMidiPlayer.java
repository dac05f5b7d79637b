/*
 * Plays one bundle entry at a time: play releases the previous player, builds a new Player from
 * entry type and records it in current_index, and stop halts, deallocates and closes it and resets
 * the index to -1.
 */
package midi;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

class SingleMidiPlayer extends MidiPlayer 
{
	protected final boolean setSource(String filename)
	{
		midi_filename = filename;
		// compressed file
		compressed = true;
		return true;
	}
	SingleMidiPlayer(int max_midi)
	{
		capacity = max_midi;
		current_index = -1;
		players = new Player[capacity];
	}
	
	/**
	 * type indexes players, so it must be below capacity (5). t goes straight to setLoopCount.
	 * Nothing happens when muted or when a tune is already playing.
	 */
	public final void play(int type, int t)
	{	
		if ( volume <= 0 )
			return;
		if (!isPlaying())
		{
			if ( current_index >= 0)
				stop();

			try
			{
				InputStream is = openResource(type);
				players[type] = Manager.createPlayer(is, "audio/midi");
				// realize comes before getControl because the Mobile Media API throws
				// IllegalStateException for controls on an unrealized Player.
				players[type].realize();
				players[type].prefetch();
				VolumeControl vc;
				if ((vc = (VolumeControl) players[type].getControl("VolumeControl")) != null)
			           vc.setLevel(volume);
				players[type].setLoopCount(t);
				players[type].start();
				current_index = type;
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}

		}

	}
	public final void stop()
	{
		try
		{
			if (isPlaying())
			{
				players[current_index].stop();
				while (players[current_index].getState() == Player.STARTED)
				{
					System.out.println("wait..");
				}

			}
			// Runs even when the player has already finished, so a stopped player is still
			// released before current_index goes back to -1.
			if ( current_index >= 0 && players[current_index] != null)
			{
				players[current_index].deallocate();
				players[current_index].close();
				players[current_index] = null;
			}
			current_index = -1;
		}
		catch (MediaException me)
		{
			me.printStackTrace();
		}
	}
	
}
