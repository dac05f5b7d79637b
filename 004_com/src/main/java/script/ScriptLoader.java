/*
 * Builds a list of Instruction objects from a binary script resource. load reads either the whole
 * resource or one block that extractBlock cuts out of a packed resource. It reads a short count,
 * then records until the stream is empty; each record is a type byte followed by fields that
 * readInstruction joins with "/#" into an argument string. Types 14 and 16 nest: their child
 * records follow directly and end at the first type byte that has no case.
 */
package script;

import com.obvilio.actor.MessageBox;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public final class ScriptLoader {
    /**
     * Top-level instructions in file order; null until load runs, and after an error it holds what
     * was read before it.
     */
    public Vector instructions = null;
    private String resourceName;
    /**
     * Negative means the resource is a single script; zero or more selects a block index inside a
     * packed resource.
     */
    private int offset;
    /**
     * Shared 4-byte buffer for the header words extractBlock reads; being static, every loader
     * reuses the same array.
     */
    private static byte[] scratch = new byte[4];

    public ScriptLoader(String resourceName, int offset, MessageBox mb) {
        this.resourceName = resourceName;
        this.offset = offset;
    }

    public final boolean load() {
        DataInputStream dis = null;
        if (offset < 0) {
            InputStream raw = getClass().getResourceAsStream(resourceName);
            dis = new DataInputStream(raw);
        } else {
            byte[] chunk = extractBlock(resourceName, offset);
            dis = new DataInputStream(new ByteArrayInputStream(chunk));
        }
        int head = -1;
        try {
            // The count only sizes the Vector; the loop ends when the stream is exhausted, not
            // after total records.
            short total = dis.readShort();
            instructions = new Vector(total);

            // For the in-memory block, available() is exactly the bytes left.
            while (dis.available() > 0) {
                head = dis.readByte();
                Instruction inst = readInstruction(head, dis);
                instructions.addElement(inst);
            }
        } catch (Exception e) {
            // A read error such as a truncated record is reported with the last type byte read,
            // and load still returns true, keeping the instructions parsed so far.
            System.out.println(new StringBuffer().append("Build Error: script's type is ").append(head).toString());
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Returns null for any type without a case, such as 15, 17 or above 25, reading no fields for
     * it; the child lists of 14 and 16 rely on this as their terminator.
     */
    private Instruction readInstruction(int type, DataInputStream dis) throws IOException {
        StringBuffer sb = new StringBuffer();
        Instruction inst = null;
        switch (type) {
            case 0:
                // Shorts are written as signed decimal, so a stored 0xFFFF appears as "-1", which
                // Action later parses back with Integer.parseInt.
                sb.append(dis.readShort());
                sb.append("/#");
                sb.append(dis.readShort());
                sb.append("/#");
                sb.append(dis.readShort());
                inst = new Action(type, sb.toString());
                break;
            case 1:
                sb.append(dis.readShort());
                sb.append("/#");
                sb.append(dis.readShort());
                inst = new Action(type, sb.toString());
                break;
            case 2:
                // readByte is signed, so a stored 200 becomes "-56".
                sb.append(dis.readByte());
                sb.append("/#");
                sb.append(dis.readShort());
                inst = new Action(type, sb.toString());
                break;
            case 3:
                sb.append(dis.readByte());
                sb.append("/#");
                sb.append(dis.readShort());
                sb.append("/#");
                sb.append(dis.readShort());
                inst = new Action(type, sb.toString());
                break;
            case 4:
                inst = new Action(type, "");
                break;
            case 5:
                sb.append(dis.readShort());
                sb.append("/#");
                sb.append(dis.readShort());
                sb.append("/#");
                sb.append(dis.readShort());
                sb.append("/#");
                sb.append(dis.readShort());
                sb.append("/#");
                sb.append(dis.readShort());
                inst = new Action(type, sb.toString());
                break;
            case 6:
                sb.append(dis.readShort());
                sb.append("/#");
                sb.append(dis.readUTF());
                sb.append("/#");
                sb.append(dis.readUTF());
                inst = new Action(type, sb.toString());
                break;
            case 7:
                sb.append(dis.readShort());
                sb.append("/#");
                sb.append(dis.readByte());
                inst = new Action(type, sb.toString());
                break;
            case 8:
                sb.append(dis.readShort());
                sb.append("/#");
                sb.append(dis.readShort());
                sb.append("/#");
                sb.append(dis.readShort());
                sb.append("/#");
                sb.append(dis.readShort());
                sb.append("/#");
                sb.append(dis.readShort());
                inst = new Action(type, sb.toString());
                break;
            case 9:
                sb.append(dis.readShort());
                sb.append("/#");
                sb.append(dis.readShort());
                sb.append("/#");
                sb.append(dis.readShort());
                sb.append("/#");
                sb.append(dis.readShort());
                sb.append("/#");
                sb.append(dis.readShort());
                inst = new Action(type, sb.toString());
                break;
            case 10:
                sb.append(dis.readShort());
                sb.append("/#");
                sb.append(dis.readShort());
                inst = new Action(type, sb.toString());
                break;
            case 11:
                sb.append(dis.readByte());
                sb.append("/#");
                sb.append(dis.readShort());
                sb.append("/#");
                sb.append(dis.readUTF());
                inst = new Action(type, sb.toString());
                break;
            case 12:
                sb.append(dis.readByte());
                sb.append("/#");
                sb.append(dis.readShort());
                sb.append("/#");
                sb.append(dis.readShort());
                sb.append("/#");
                sb.append(dis.readShort());
                sb.append("/#");
                sb.append(dis.readShort());
                inst = new Action(type, sb.toString());
                break;
            case 13:
                sb.append(dis.readShort());
                sb.append("/#");
                sb.append(dis.readShort());
                sb.append("/#");
                sb.append(dis.readShort());
                sb.append("/#");
                sb.append(dis.readShort());
                sb.append("/#");
                sb.append(dis.readShort());
                inst = new Action(type, sb.toString());
                break;
            case 14: {
                Instruction child;
                // Children are parsed recursively, so a nested 14 or 16 consumes its own list and
                // terminator before this loop continues; end of stream inside a list throws
                // EOFException up to load.
                inst = new Conjunction(type, "");
                // 读取子指令直到遇到未知类型
                while ((child = readInstruction(dis.readByte(), dis)) != null) {
                    Conjunction cj = (Conjunction) inst;
                    cj.children.addElement(child);
                }
                break;
            }
            case 16: {
                // Sequence reads these three fields as getArg(0), getArg(1) and getArg(2): the
                // name, the comparison code and the threshold.
                sb.append(dis.readUTF());
                sb.append("/#");
                sb.append(dis.readByte());
                sb.append("/#");
                sb.append(dis.readShort());
                inst = new Sequence(type, sb.toString());
                Instruction child;
                while ((child = readInstruction(dis.readByte(), dis)) != null) {
                    Sequence sq = (Sequence) inst;
                    sq.children.addElement(child);
                }
                break;
            }
            case 18:
                // Types 18, 19, 21, 23 and 24 each carry one signed byte, so a type 24 wait is at
                // most 127.
                sb.append(dis.readByte());
                inst = new Action(type, sb.toString());
                break;
            case 19:
                sb.append(dis.readByte());
                inst = new Action(type, sb.toString());
                break;
            case 20:
                inst = new Action(type, "");
                break;
            case 21:
                sb.append(dis.readByte());
                inst = new Action(type, sb.toString());
                break;
            case 22:
                sb.append(dis.readShort());
                sb.append("/#");
                sb.append(dis.readShort());
                sb.append("/#");
                sb.append(dis.readShort());
                sb.append("/#");
                sb.append(dis.readShort());
                inst = new Action(type, sb.toString());
                break;
            case 23:
                sb.append(dis.readByte());
                inst = new Action(type, sb.toString());
                break;
            case 24:
                sb.append(dis.readByte());
                inst = new Action(type, sb.toString());
                break;
            case 25:
                sb.append(dis.readShort());
                inst = new Action(type, sb.toString());
                break;
        }
        return inst;
    }

    // 读取4字节小端整数（offset与length参数未使用，总是读data[0..3]）
    private static int readInt(byte[] data, int offset, int length) {
        // Byte 3 enters first and ends up highest, so bytes 01 00 00 00 give 1 and 00 01 00 00
        // give 256.
        int v = 0, pos = 3;
        do {
            v <<= 8;
            if (pos == 3)
                v |= data[3] & 0xFF;
            else
                v |= data[pos] & 0xFF;
            pos--;
        } while (pos >= 0);
        return v;
    }

    // 从资源文件中按索引提取数据块
    private static byte[] extractBlock(String resName, int idx) {
        // Expected layout is a 4-byte count, then that many 4-byte offsets, then the data; offsets
        // count from the end of the table, because the skip starts there.
        try {
            InputStream fin = resName.getClass().getResourceAsStream(resName);
            fin.read(scratch);
            int num = readInt(scratch, 0, 4);
            int start = 0;
            int end = 0;
            // Every table entry is read so that the stream ends up at the data; entry idx gives
            // the start and entry idx+1 the length, e.g. offsets 0, 10, 25 with idx 1 give start
            // 10 and length 15. For the last index there is no next entry, so the length stays 0.
            for (int i = 0; i < num; i++) {
                fin.read(scratch);
                if (i == idx) {
                    start = readInt(scratch, 0, 4);
                } else if (i == idx + 1) {
                    end = readInt(scratch, 0, 4);
                    end -= start;
                }
            }
            long left = start;
            // skip may move fewer bytes than asked or none; a single read() then forces progress,
            // and end of stream stops the loop.
            while (left > 0) {
                long n = fin.skip(left);
                if (n <= 0) {
                    if (fin.read() < 0) break;
                    n = 1;
                }
                left -= n;
            }
            byte[] ret = new byte[end];
            int got = 0;
            // Loops because one read may return fewer bytes than asked; if the stream ends early,
            // the rest of the array stays zero.
            while (got < end) {
                int n = fin.read(ret, got, end - got);
                if (n < 0) break;
                got += n;
            }
            return ret;
        } catch (Exception e) {
            // On failure the trace is printed and null is returned instead of a block.
            e.printStackTrace();
            return null;
        }
    }
}
