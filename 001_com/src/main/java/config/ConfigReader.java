/*
 * Loads name and value pairs from a resource file into a list and looks them up by name. load
 * decodes the whole file with readText, then scans it for each name="..." and the value="..." that
 * follows, adding one section per pair; getSection searches the list in order.
 */
package config;

import java.io.InputStream;
import java.util.Vector;

/**
 * Reads a UTF-16LE text file (with its byte order mark) of lines
 * &lt;property name="..." value="a,b,c"/&gt; and finds the sections by name.
 */
public final class ConfigReader
{
    /**
     * Sections from every load call collect here and none are removed, so an earlier name wins in
     * getSection.
     */
    private Vector sections = new Vector();

    public final void load(String path)
    {
        final String text = readText(path);
        int pos = 0;
        while (true)
        {
            final int nameStart = text.indexOf("name=\"", pos);
            if (nameStart < 0)
                return;
            final int nameEnd = text.indexOf('"', nameStart + 6);
            // The search starts after the name's closing quote, so each name takes the first
            // value=" after it.
            final int valueStart = text.indexOf("value=\"", nameEnd);
            final int valueEnd = text.indexOf('"', valueStart + 7);
            sections.addElement(new ConfigSection(text.substring(nameStart + 6, nameEnd), text.substring(valueStart + 7, valueEnd)));
            pos = valueEnd + 1;
        }
    }

    /**
     * The first section of that name, or null.
     */
    public final ConfigSection getSection(String name)
    {
        for (int i = 0; i < sections.size(); i++)
        {
            final ConfigSection section = (ConfigSection) sections.elementAt(i);
            if (section.name.equals(name))
                return section;
        }
        return null;
    }

    private static String readText(String path)
    {
        try
        {
            final InputStream in = path.getClass().getResourceAsStream(path);
            final StringBuffer text = new StringBuffer();
            int low;
            // Two bytes per char, low byte first; the loop ends when read returns -1.
            while ((low = in.read()) >= 0)
                text.append((char) (low | in.read() << 8));
            in.close();
            // Drops the byte order mark.
            return text.toString().substring(1);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            // With an empty string, load finds no name and adds nothing.
            return "";
        }
    }
}
