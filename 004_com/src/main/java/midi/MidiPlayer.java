/*
 * Base class for MIDI playback through Mobile Media API Players: create returns a SingleMidiPlayer
 * bound to a resource bundle, openResource positions a stream at one bundle entry, and the volume
 * and state queries act on players[current_index], where -1 means no player is held.
 */
package midi;

import java.io.InputStream;

import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public abstract class MidiPlayer {
	
	public static final MidiPlayer create(int maxmidi, String name, int music_id)
	{
		SingleMidiPlayer midi = new SingleMidiPlayer(MAX_REAL_MIDI);
		midi.setSource(name);
		return midi;
	}

	protected Player[] players;
	protected int current_index;
	protected String midi_filename;
	protected boolean compressed;
	/**
	 * A level on the VolumeControl 0 to 100 scale; 0 or less makes play do nothing and stopIfMuted
	 * stop.
	 */
	protected int volume = 80;
	protected int capacity;

	static final int MAX_REAL_MIDI = 5;
	// little-endian 32-bit value, top byte sign-extended
	private int _read_uint32(byte[] byte_array, int start, int size)
	{
		int r = 0;
		for ( int i = 3; i >= 0; i--)
		{
			r <<= 8;
			if ( i == 3)
				r |= byte_array[3];
			else
				r |= byte_array[i] & 0xFF;
		}
		return r;
	}
	protected abstract boolean setSource(String filename);
	protected final InputStream openResource(int n)
	{
		InputStream _pInputStream = null;
		try
		{
			if ( compressed )
			{
				// bundle layout: entry count, then one offset per entry
				byte[] buf = new byte[4];
				_pInputStream = getClass().getResourceAsStream(midi_filename);

				_pInputStream.read(buf);
				int count = _read_uint32(buf, 0, 4);
				int start_pos = 0;
				for ( int i = 0; i < count; i++)
				{
					_pInputStream.read(buf);
					int offset = _read_uint32(buf, 0, 4);
					if ( i == n)
						start_pos = offset;
				}
				// Offsets count from the end of the offset table, since skipping starts right
				// after it. Example: count 3, offsets 0, 500, 900 and n 1 skip 500 bytes past the
				// 16-byte header; an n outside the table leaves start_pos at 0.
				long left = start_pos;
				while ( left > 0 )
				{
					long skipped = _pInputStream.skip(left);
					// skip may return 0 before the end, so reading one byte makes progress, and
					// end of stream stops the loop.
					if ( skipped <= 0 )
					{
						if ( _pInputStream.read() < 0 )
							break;
						skipped = 1;
					}
					left -= skipped;
				}
			}
			else
			{
				StringBuffer fn = new StringBuffer();
				fn.append("/");
				fn.append("res");
				fn.append("/");
				fn.append((String) null);
				_pInputStream = getClass().getResourceAsStream(fn.toString());

			}
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		return _pInputStream;		
		
	}
	public final void setVolume(int s)
	{
		// The level is stored even when nothing plays, so the next play applies it.
		volume = s;
		VolumeControl vc;
		if ( isPlaying())
		{
			
			if ((vc = (VolumeControl) players[current_index].getControl("VolumeControl")) != null)
			{
				vc.setLevel(volume); 
			}
		}
	}
	public final void stopIfMuted()
	{
		if ( isPlaying() && volume <= 0 )
			stop();
	}
	public abstract void stop();
	public abstract void play(int n, int t);
	public final boolean isPlaying()
	{
		if ( current_index >= 0 && players[current_index] != null)
			if ( players [current_index].getState() == Player.STARTED)
				return true;
		return false;
	}


}
