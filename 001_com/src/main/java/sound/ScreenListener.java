package sound;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

import com.obvilio.util.ResourceLoader;

/**
 * The music player: plays one MIDI track at a time from a pack of tracks (the resource pack
 * layout). Volume 0 is silence: nothing is started.
 */
public final class ScreenListener
{
    private String path;
    private Player player;
    private int volume = 80;

    /**
     * A player over the track pack at path; one track plays at a time, whatever the counts say.
     */
    public static ScreenListener create(int players, String path, int tracks)
    {
        final ScreenListener listener = new ScreenListener();
        listener.path = path;
        return listener;
    }

    /**
     * Starts track n; loops -1 repeats it for ever.
     */
    public final void play(int track, int loops)
    {
        // The old player is closed first, so only one Player exists at a time.
        stop();
        if (volume <= 0)
            return;
        try
        {
            // On failure openEntry gives null. createPlayer then throws, the catch runs and player
            // stays null.
            final InputStream in = ResourceLoader.openEntry(path, track);
            player = Manager.createPlayer(in, "audio/midi");
            player.realize();
            player.prefetch();
            // Must be set before start. -1 loops without end, and 0 is rejected by the player.
            player.setLoopCount(loops);
            // Set before start, so the first notes play at the stored volume.
            applyVolume();
            player.start();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            player = null;
        }
    }

    public final void stop()
    {
        if (player == null)
            return;
        // A failed stop is ignored so that close still runs.
        try
        {
            player.stop();
        }
        catch (Exception ex)
        {
        }
        player.close();
        player = null;
    }

    /**
     * Stores the volume (0-100); 0 also stops the music at once.
     */
    public final void setVolume(int volume)
    {
        this.volume = volume;
        if (volume <= 0)
            stop();
    }

    public final void applyVolume()
    {
        if (player == null)
            return;
        final VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
        // A device may offer no VolumeControl. The track then plays at its default level.
        if (control != null)
            control.setLevel(volume);
    }
}
