/*
 * Reads one image out of a packed resource and decodes it as a MIDP Image. The pack starts with a
 * 4-byte entry count, then that many 4-byte start offsets, then the image data, with offsets
 * counted from the end of that table. loadImage calls readEntry, which calls toInt for each 4-byte
 * field, and all reads share the one static buffer.
 */
package app.splash;

import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class PackedImageLoader
{
    /**
     * 辅助缓存
     */
    private static byte[] buffer = new byte[4];

    /**
     * 4字节转整数（低位在前，offset与len未使用）
     * @param bytes 输入字节数组
     * @param offset 字节位置
     * @param len 长度
     * @return 返回由当前字节转换的整数
     */
    private static int toInt(byte[] bytes, int offset, int len)
    {
        // Little-endian assembly: bytes {16, 1, 0, 0} give 16 + 256 = 272; only bytes[3] is
        // sign-extended, so it carries the sign.
        int i = 0;
        for (int j = 3; j >= 0; --j)
        {
            i <<= 8;
            if (j == 3)
                i |= bytes[3];
            else
                i |= bytes[j] & 0xFF;
        }
        return i;
    }

    /**
     * 提取图片资源流，并创建进MIDP2.0的Image对象
     * @param filePath 图片文件名
     * @param fileIndex 图片编号
     * @return 返回MIDP2.0的图片对象Image
     */
    public static Image loadImage(String filePath, int fileIndex)
    {
        byte[] bs = readEntry(filePath, fileIndex);
        Image image = Image.createImage(bs, 0, bs.length);
        System.gc();

        return image;
    }

    /**
     * 从经过压缩的文件中提取图片的数据流
     * @param filePath 压缩文件名
     * @param index 图片编号
     * @return 图片数据流，出错时为null
     */
    public static byte[] readEntry(String filePath, int index)
    {
        int i = 0;
        int j = 0;
        InputStream inStream = null;
        try
        {
            inStream = (filePath.getClass()).getResourceAsStream(filePath);
            inStream.read(buffer);
            int total = toInt(buffer, 0, 4);
            for (int idx = 0; idx < total; ++idx)
            {
                inStream.read(buffer);
                if (idx == index)
                {
                    // An entry's length is the next entry's offset minus its own, e.g. offsets 120
                    // and 480 give 360 bytes.
                    i = toInt(buffer, 0, 4);
                } 
                else if (idx == index + 1)
                {
                    j = toInt(buffer, 0, 4) - i;
                }
            }
            for (long left = i; left > 0; )
            {
                // skip may move fewer bytes than asked or none, so the loop falls back to reading
                // single bytes and stops at end of stream.
                final long skipped = inStream.skip(left);
                if (skipped > 0)
                    left -= skipped;
                else if (inStream.read() >= 0)
                    left--;
                else
                    break;
            }

            byte[] fileBuffer = new byte[j];
            inStream.read(fileBuffer);
            inStream.close();
            
            return fileBuffer;
        } 
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return null;
    }

    private PackedImageLoader()
    {
    }
}
