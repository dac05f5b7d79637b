/*
 * Holds one named story event and splits its value on commas, either as strings or as trimmed
 * ints.
 */
package com.obvilio.story;

/**
 * One story event: a name and its comma-separated values.
 */
public final class StoryEvent {

    private final String name;
    private final String value;

    StoryEvent(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String[] getStrings() {
        java.util.Vector parts = new java.util.Vector();
        int start = 0;
        // Empty pieces are kept, so "a,,b" gives "a", "" and "b", and an empty value gives one
        // empty string.
        for (int comma; (comma = value.indexOf(',', start)) >= 0; start = comma + 1) {
            parts.addElement(value.substring(start, comma));
        }
        parts.addElement(value.substring(start));
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    public int[] getInts() {
        String[] parts = getStrings();
        int[] result = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            // Any piece that is empty or not a number throws NumberFormatException.
            result[i] = Integer.parseInt(parts[i].trim());
        }
        return result;
    }
}
