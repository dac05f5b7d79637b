/*
 * Base for the music players: it holds the resource path, the Player slots, the current slot index
 * and the volume. The static factory always builds a one-slot MidiPlayer and loads the path into
 * it. openStream reads a packed resource whose header is a 4-byte little-endian entry count
 * followed by one 4-byte offset per entry, then skips to the chosen entry. setVolume and isPlaying
 * both act on players[currentIndex], so they depend on subclasses keeping that index at -1
 * whenever no Player is held.
 */
package audio;

import java.io.InputStream;

import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * 音乐播放器抽象类，负责MIDI音乐播放
 */
public abstract class MusicPlayer {
    /**
     * 创建播放器实例
     * @param type 保留参数
     * @param resourcePath MIDI文件路径
     * @param index 保留参数
     * @return 已加载的MusicPlayer实例
     */
    public static final MusicPlayer create(int type, String resourcePath, int index) {
        // type and index are not used; every call yields a single-slot MidiPlayer.
        MusicPlayer player = null;
        player = new MidiPlayer(1);
        player.load(resourcePath);
        return player;
    }

    /**
     * Class-path resource name, set by load and opened by openStream.
     */
    protected String resourcePath;

    /**
     * Number of entries in players, fixed by the constructor.
     */
    protected int playerCount;

    protected Player[] players;

    /** 当前播放的播放器索引，-1表示无播放 */
    protected int currentIndex;

    /** 音量 0-100 */
    protected int volume = 80;

    /** 读取小端排列整数，固定读取缓冲区前4个字节 */
    private int readLeInt(byte[] buf, int offset, int count)
    {
        int result;
        int i;

        // The count and offset arguments are overridden here, so bytes 0..3 of buf are always the
        // ones decoded.
        count = 4;
        result = 0;

        // Walks from byte 3 down to byte 0, so byte 3 ends up most significant. Example:
        // {0x10,0x00,0x00,0x00} gives 16.
        for (i = count - 1; i >= 0; --i)
        {
            result <<= 8;
            // Only the top byte keeps its sign, which makes the result a signed 32-bit value. The
            // lower bytes are masked with 0xff so their sign extension cannot set higher bits.
            if (i == 3)
                result = result | buf[i];
            else
                result = result | (buf[i] & 0xff);
        }

        return result;
    }

    protected abstract boolean load(String filePath);

    /**
     * 从资源文件中查找指定索引的数据流
     * @param index 要播放的资源索引
     */
    protected final InputStream openStream(int index)
    {
        int offset;
        int i;
        InputStream stream;
        byte[] temp;
        int count;

        stream = null;
        try {                
            // playing is set by load and selects the packed-table layout.
            if(playing)
            {
                temp = new byte[4];
                stream = getClass().getResourceAsStream(resourcePath);
                stream.read(temp);

                count = readLeInt(temp, 0, 4);
                offset = 0;
                // Every table entry is read, even after the match, so the stream ends just past
                // the table. The offset therefore counts from there. Example: count 2, offsets
                // {0,500}, index 1 consumes 12 header bytes and then skips 500. An index out of
                // range leaves offset 0, the first byte after the table.
                for(i=0; i<count; ++i)
                {
                    stream.read(temp);
                    if (i == index)
                    {
                        offset = readLeInt(temp, 0, 4);                            
                    }
                }
                stream.skip(offset);
            }
            else
            {
                stream = getClass().getResourceAsStream("/res/"+null);
            }
        } catch (Exception ex) {
            // If the resource is missing, getResourceAsStream yields null, read fails here, and
            // null is returned.
            ex.printStackTrace();
        }

        return stream;
    }    

    /**
     * 开始播放音乐
     * @param index      保留参数
     * @param loopCount  保留参数
     */
    public abstract void play(int index, int loopCount);

    /**
     * 停止当前播放并释放播放器
     */
    public abstract void stop2();

    /**
     * 设置播放音量 0-100，并立即应用到当前播放器
     */
    public final void setVolume(int vol) {
        // Stored even when idle, so the next play applies it.
        volume = vol;
        if (isPlaying() == true) {
            VolumeControl vc = (VolumeControl) players[currentIndex].getControl("VolumeControl");
            if (vc != null) {
                vc.setLevel(volume);
            }
        }
    }

    /**
     * 判断当前是否正在播放
     * @return true表示正在播放
     */
    public final boolean isPlaying() {
        // Only a Player in STARTED state counts. A track that finished by itself reports false
        // while its slot is still occupied.
        return currentIndex >= 0 && players[currentIndex] != null
            && players[currentIndex].getState() == Player.STARTED;
    }

        /** 资源是否为带索引表的打包文件 */
    protected boolean playing;

}
