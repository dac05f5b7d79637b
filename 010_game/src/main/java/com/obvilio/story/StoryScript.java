package com.obvilio.story;

import java.util.Vector;

import com.obvilio.util.Resources;

/**
 * A story script: an entry of two ignored bytes and UTF-16LE text holding a list of
 * <property name="KEY" value="v1,v2,..."/> elements, read in order.
 */
public final class StoryScript {

    private final Vector events = new Vector();

    /** Reads entry index of path; the flag is unused. */
    public void load(String path, int index, boolean unused) {
        // Earlier events are dropped, so a reload replaces the list rather than appending to it.
        events.removeAllElements();
        String text = Resources.loadString(path, index);
        int at = 0;
        while ((at = text.indexOf("name=\"", at)) >= 0) {
            int nameEnd = text.indexOf('"', at + 6);
            // Each name must be followed by value="..." further on. The value is taken from the
            // first such attribute after the name's closing quote.
            int valueStart = text.indexOf("value=\"", nameEnd) + 7;
            int valueEnd = text.indexOf('"', valueStart);
            events.addElement(new StoryEvent(text.substring(at + 6, nameEnd), text.substring(valueStart, valueEnd)));
            // Scanning resumes at the value's closing quote, so events keep the text's order.
            at = valueEnd;
        }
    }

    public int size() {
        return events.size();
    }

    public StoryEvent get(int i) {
        return (StoryEvent) events.elementAt(i);
    }
}
