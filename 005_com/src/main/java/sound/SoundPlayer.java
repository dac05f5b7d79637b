/*
 * Base for playing tracks from one packed resource file. create returns a MidiPlayer with four
 * slots bound to the path. openTrack reads the file header, a little-endian track count followed
 * by one offset per track, and skips ahead to the chosen track. setVolume and isPlaying act on the
 * player in currentSlot.
 */
package sound;

import com.obvilio.sprite.MainCanvas;

import java.io.InputStream;

import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public abstract class SoundPlayer {
    protected boolean loaded;
    // 可用播放槽位数
    protected int slotCount;
    // MIDI 资源包路径
    protected String resourcePath;
    /**
     * MMAPI volume level, 0..100; play applies it to each new player.
     */
    protected int volume = 80;
    // 当前播放槽位索引 (同一时间只能播放一首)
    protected int currentSlot;
    protected Player[] players;


    /**
     * Always returns a four-slot MidiPlayer.
     */
    public static final SoundPlayer create(int kind, String path, int extra) {
        MidiPlayer player;
        (player = new MidiPlayer(4)).setResource(path);
        return player;
    }

    // 读取小端序 4 字节整数 (始终从 data[0] 开始)
    private int readInt(byte[] data, int offset, int length) {
        // Byte 3 is sign-extended as the top byte and lower bytes are masked with 255. Example:
        // {0x10, 0, 0, 0} gives 16.
        int value = 0;

        for(int index = 3; index >= 0; --index) {
            value <<= 8;
            if (index == 3) {
                value |= data[3];
            } else {
                value |= data[index] & 255;
            }
        }

        return value;
    }

    /**
     * Returns a stream positioned at the track's data, or null if opening fails; the caller owns
     * the stream. The header has already been read by the time of the skip, so each offset is
     * measured from the end of the header (4 + 4*count bytes). A track at or beyond the count
     * leaves the offset at 0.
     */
    protected final InputStream openTrack(int track) {
        InputStream result = null;

        try {
            byte[] buffer;
            if (this.loaded) {
                int trackOffset = 0;
                buffer = new byte[4];
                InputStream stream = MainCanvas.openResource(this.getClass(), this.resourcePath);
                result = stream;
                stream.read(buffer);
                int trackCount = this.readInt(buffer, 0, 4);

                // 资源包头部: 曲目数, 随后为每首曲目的偏移
                for(int index = 0; index < trackCount; ++index) {
                    stream.read(buffer);
                    if (index == track) {
                        trackOffset = this.readInt(buffer, 0, 4);
                    }
                }

                stream.skip(trackOffset);
            } else {
                StringBuffer pathBuffer;
                (pathBuffer = new StringBuffer()).append("/res/");
                pathBuffer.append((String)null);
                result = MainCanvas.openResource(this.getClass(), pathBuffer.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * The value is kept for later plays and applied immediately only to a playing track.
     */
    public final void setVolume(int volume) {
        this.volume = volume;
        VolumeControl control;
        if (this.isPlaying() && (control = (VolumeControl)this.players[this.currentSlot].getControl("VolumeControl")) != null) {
            control.setLevel(this.volume);
        }

    }

    public final boolean isPlaying() {
        // 400 is Player.STARTED.
        return this.currentSlot >= 0 && this.players[this.currentSlot] != null && this.players[this.currentSlot].getState() == 400;
    }

    protected abstract boolean setResource(String path);

    public abstract void play(int track, int loopCount);

    public abstract void stop2();
}
