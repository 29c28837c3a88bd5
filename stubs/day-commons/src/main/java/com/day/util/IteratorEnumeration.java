/* Stand-in for the com.day.util library of Day Software, which no registry serves:
   what the CQSE servlet engine (003_day) calls. */
package com.day.util;

import java.util.Enumeration;
import java.util.Iterator;

/**
 * An enumeration over the elements of an iterator.
 */
public class IteratorEnumeration implements Enumeration {

    private final Iterator iter;

    public IteratorEnumeration(Iterator iter) {
        this.iter = iter;
    }

    public boolean hasMoreElements() {
        return iter.hasNext();
    }

    public Object nextElement() {
        return iter.next();
    }
}
