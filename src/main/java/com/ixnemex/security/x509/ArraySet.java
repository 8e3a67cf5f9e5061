package com.ixnemex.security.x509;

import java.util.Set;
import java.util.Vector;

/**
 * An ArraySet is a Vector which contains only unique entries.  The object's equals() method is used to decide
 * whether an element is already contained within the array.
 */
public class ArraySet<E> extends Vector<E> implements Set<E> {
    /**
     * Field for javadoc comments
     */
    private static final long serialVersionUID = -8418816692074513468L;

    public ArraySet() {
        super();
    }

    public ArraySet(int initialCapacity) {
        super(initialCapacity);
    }

    /**
     * Uniqueness relies on contains, that is, on equals. A duplicate is ignored and returns false;
     * null may be stored once.
     */
    @Override
    public boolean add(E o) {
        if (contains(o)) {
            return false;
        }
        addElement(o); // This method is already synchronized.
        return true;
    }

    @Override
    public Object[] toArray() {
        // Returns a new array sized to the current element count.
        Object[] a = new Object[size()];
        copyInto(a);
        return a;
    }
}
