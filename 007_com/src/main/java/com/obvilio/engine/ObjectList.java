/*
 * A growable array list of objects that keeps insertion order and supports append, indexed read,
 * removal with shifting, clearing and equality lookup.
 */
package com.obvilio.engine;

final class ObjectList {
    private Object[] items;
    private int size;

    ObjectList(int capacity) {
        this.items = new Object[capacity];
        this.size = 0;
    }

    final void add(Object item) {
        if(this.size == this.items.length) {
            // A full array doubles in size, so appends copy only occasionally.
            Object[] grown = new Object[this.items.length << 1];
            System.arraycopy(this.items, 0, grown, 0, this.items.length);
            this.items = grown;
        }

        this.items[this.size++] = item;
    }

    final Object get(int index) {
        return this.items[index];
    }

    final void removeAt(int index) {
        // The tail shifts left by one to close the gap, then the vacated last slot is nulled so it
        // holds no reference.
        if(index < this.size - 1) {
            try {
                System.arraycopy(this.items, index + 1, this.items, index, this.size - 1 - index);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        this.items[--this.size] = null;
    }

    final void clear() {
        for(int index = 0; index < this.size; ++index) {
            this.items[index] = null;
        }

        this.size = 0;
    }

    final int size() {
        return this.size;
    }

    final int indexOf(Object item) {
        for(int index = 0; index < this.size; ++index) {
            // Compares with equals on the stored element and returns the first match, or -1 when
            // none matches.
            if(this.items[index].equals(item)) {
                return index;
            }
        }

        return -1;
    }
}
