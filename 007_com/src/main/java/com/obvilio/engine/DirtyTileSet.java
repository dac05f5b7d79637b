package com.obvilio.engine;

import java.util.Enumeration;

/**
 * Key/value set in insertion order. Adding a key that is already present replaces its value and
 * keeps a single entry.
 */
public final class DirtyTileSet {
    /**
     * The two lists stay in step: index i of one belongs to index i of the other, so every change
     * must touch both.
     */
    private ObjectList keyList;
    private ObjectList valueList;

    public DirtyTileSet(int capacity) {
        this.keyList = new ObjectList(capacity);
        this.valueList = new ObjectList(capacity);
    }

    public final void add(Object key, Object value) {
        int index = this.keyList.indexOf(key);
        if(index >= 0) {
            this.valueList.removeAt(index);
            this.keyList.removeAt(index);
        }

        // A re-added key moves to the end of the order.
        this.keyList.add(key);
        this.valueList.add(value);
    }

    /** A key that is not present is ignored. */
    public final void remove(Object key) {
        int index = this.keyList.indexOf(key);
        if(index >= 0) {
            this.keyList.removeAt(index);
            this.valueList.removeAt(index);
        }
    }

    public final void clear() {
        this.keyList.clear();
        this.valueList.clear();
    }

    /** Enumerates the keys present when called, in insertion order. */
    public final Enumeration keys() {
        // Copied, so an add or remove during enumeration leaves the enumeration unchanged.
        final Object[] snapshot = new Object[this.keyList.size()];
        for(int index = 0; index < snapshot.length; ++index) {
            snapshot[index] = this.keyList.get(index);
        }

        return new Enumeration() {
            private int next;

            public boolean hasMoreElements() {
                return this.next < snapshot.length;
            }

            public Object nextElement() {
                return snapshot[this.next++];
            }
        };
    }
}
