/*
 * Packs a fixed number of flags into bytes, eight per byte with the lowest bit first; flags are
 * set one at a time, cleared all together, and read back as raw bytes.
 */
package com.obvilio.engine;

// 位掩码
final class BitMask
{
    public static final int[] BITS;
    private byte[] bits;
    
    static {
        (BITS = new int[8])[0] = 1;
        BitMask.BITS[1] = 2;
        BitMask.BITS[2] = 4;
        BitMask.BITS[3] = 8;
        BitMask.BITS[4] = 16;
        BitMask.BITS[5] = 32;
        BitMask.BITS[6] = 64;
        BitMask.BITS[7] = 128;
    }
    
    public BitMask(final int size) {
        super();
        // Rounds up to whole bytes: size 10 needs 2 bytes, and so does size 16.
        int byteCount = size / 8;
        if (size % 8 != 0) {
            ++byteCount;
        }
        this.bits = new byte[byteCount];
    }
    
    public final void set(final int index) {
        // Index 11 sets mask 8 in byte 1.
        this.bits[index >> 3] |= (byte)BitMask.BITS[index & 0x7];
    }
    
    public final void clear() {
        for (int length = this.bits.length, i = 0; i < length; ++i) {
            this.bits[i] = 0;
        }
    }
    
    public final byte[] getBytes() {
        return this.bits;
    }
}
