/*
 * A growable array list of objects with append, positional get and remove, linear search and
 * clear. Removal shifts the later elements down, so the elements always fill indices 0 to size -
 * 1.
 */
package com.obvilio.engine;

final class ObjectList {
    private Object[] elements;
    private int size;
    
    ObjectList(final int capacity) {
        this.elements = new Object[capacity];
        this.size = 0;
    }
    
    final void add(final Object o) {
        if (this.size == this.elements.length) {
            // Capacity doubles when the array is full, so a list created with capacity 4 grows to
            // 8 on its fifth add.
            final Object[] newInstance = new Object[this.elements.length << 1];
            System.arraycopy(this.elements, 0, newInstance, 0, this.elements.length);
            this.elements = newInstance;
        }
        this.elements[this.size++] = o;
    }
    
    final Object get(final int index) {
        // The index is checked only against the array length, not size. An index between size and
        // capacity returns null, and one beyond capacity throws.
        return this.elements[index];
    }
    
    final void removeAt(final int index) {
        if (index < this.size - 1) {
            try {
                System.arraycopy(this.elements, index + 1, this.elements, index, this.size - 1 - index);
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        // Nulling the freed last slot drops its reference. Removing the last element needs no
        // shift.
        this.elements[--this.size] = null;
    }
    
    final void clear() {
        for (int i = 0; i < this.size; ++i) {
            this.elements[i] = null;
        }
        this.size = 0;
    }
    
    final int size() {
        return this.size;
    }
    
    final int indexOf(final Object o) {
        for (int i = 0; i < this.size; ++i) {
            // Calls equals on the stored element and returns the first match, or -1 when none is
            // found.
            if (this.elements[i].equals(o)) {
                return i;
            }
        }
        return -1;
    }
}
