/*
 * Loads name/value pairs from a UTF-16 little-endian XML resource and looks them up by name. load
 * decodes the whole resource with readResource and scans it with plain substring searches. It
 * appends one Property for each element whose name and value attributes are both quoted. find only
 * sees the entries counted when load ends, so it returns null for every name before load has run.
 */
package app.config;

import java.io.InputStream;
import java.util.Vector;

public final class PropertyList {
    private int count;
    private Vector entries;

    public PropertyList() {
        entries = new Vector(100);
        count = 0;
    }

    public final boolean load(String filename) {
        // readResource gives "" for a missing or unreadable resource, so nothing is parsed in that
        // case.
        String xml;
        // 从XML文件加载属性
        if ((xml = readResource(filename)).length() > 0) {
            int pos = 0;
            int end;
            do {
                int nameStart;
                // 定位<节点并读取name属性值
                if ((end = xml.indexOf("<", pos)) >= 0
                        && (nameStart = xml.indexOf("property name=", end)) >= 0
                        && (pos = xml.indexOf("\"", nameStart)) >= 0
                        && (end = xml.indexOf("\"", pos + 1)) >= 0) {
                    // Steps past the opening quote, so the name runs from pos up to the closing
                    // quote at end.
                    pos++;
                    String name = xml.substring(pos, end);
                    // 读取value属性值
                    int valStart = xml.indexOf("value=", pos);
                    if (valStart >= 0 && (pos = xml.indexOf("\"", valStart)) >= 0
                            && (end = xml.indexOf("\"", pos + 1)) >= 0) {
                        pos++;
                        String value = xml.substring(pos, end);
                        entries.addElement(new Property(name, value));
                    }
                } else {
                    // 之后没有更多属性节点
                    break;
                }
            } while (pos >= 0 && end >= 0);
            count = entries.size();
            return true;
        }
        return true;
    }

    public final Property find(String name) {
        Property p;
        // Linear scan; with duplicate names the first one loaded wins.
        for (int i = 0; i < count; i++) {
            if ((p = (Property) entries.elementAt(i)).getName().equals(name))
                return p;
        }
        return null;
    }

    // 读取小端UTF-16资源文件为字符串（跳过首字符）
    private String readResource(String filename) {
        try {
            InputStream is = filename.getClass().getResourceAsStream(filename);
            byte[] data = new byte[is.available()];
            is.read(data);
            // 转换为字符串
            char[] bfxStr = new char[data.length / 2 - 1];
            // With the first two bytes skipped, N bytes give N/2 - 1 characters, and an odd last
            // byte is ignored.
            for (int n = 1; n < data.length / 2; n++) {
                int idx = n << 1, val = 0;
                // High byte first, then the low byte masked in: bytes 0x41, 0x00 give 'A'; the
                // char cast drops any sign bits carried from a high byte of 0x80 or above.
                for (int sh = 1; sh >= 0; sh--) {
                    if (sh == 1)
                        val = data[idx + 1];
                    else
                        val = (val << 8) | data[idx] & 0xFF;
                }
                bfxStr[n - 1] = (char) val;
            }
            String xml = new String(bfxStr);
            System.gc();
            return xml;
        } catch (Exception e) {
            // Any failure, including a missing resource or a file shorter than two bytes, yields
            // "".
            return "";
        }
    }
}
