/*
 * Holds a named command value and splits it at commas. count sets the number of fields, getStrings
 * cuts the value into that many substrings, and getInts parses each field as a decimal int.
 */
package com.obvilio.property;

/**
 * One story command: a name and a comma-separated value.
 */
public final class Property {
    private String name;
    private String value;

    public Property(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public final String getName() {
        return this.name;
    }

    public final String[] getStrings() {
        String[] parts = new String[this.count()];
        int start = 0;
        // Every field but the last ends at a comma, and the last takes the rest of the value. For
        // example, "3,,7" gives "3", "" and "7", and getInts then throws NumberFormatException on
        // the empty field.
        for (int i = 0; i < parts.length - 1; i++) {
            int end = this.value.indexOf(',', start);
            parts[i] = this.value.substring(start, end);
            start = end + 1;
        }
        parts[parts.length - 1] = this.value.substring(start);
        return parts;
    }

    public final int[] getInts() {
        String[] parts = this.getStrings();
        int[] values = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            values[i] = Integer.parseInt(parts[i]);
        }
        return values;
    }

    private int count() {
        // n starts at 1, so a value with no comma is a single field and an empty value yields one
        // empty string.
        int n = 1;
        for (int i = this.value.indexOf(','); i >= 0; i = this.value.indexOf(',', i + 1)) {
            n++;
        }
        return n;
    }
}
