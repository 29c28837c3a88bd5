/*
 * Ordered list of values backed by an ArrayList. add returns the list for chaining, get indexes
 * directly, and the typed getters go through element and as, with the index passed for error
 * reporting.
 */
package com.adobe.versioncue.nativecomm.msg;

import java.util.ArrayList;

public final class NCList extends NCType {

    private final ArrayList<NCType> list;

    public NCList(int capacity) {
        // Capacity only sizes the backing array; the list starts empty.
        this.list = new ArrayList<NCType>(capacity);
    }

    public int getType() {
        return 6;
    }

    public NCList add(NCType value) {
        list.add(value);
        return this;
    }

    public NCList add(int value) {
        return add(new NCInt(value));
    }

    public NCType get(int index) {
        // Throws IndexOutOfBoundsException past the end, unlike the typed getters, which see null
        // there.
        return list.get(index);
    }

    public int size() {
        return list.size();
    }

    public int getInt(int index) throws BadMessageException {
        // Accepts any NCNumber, so an NCDouble 0.7 reads as 0.
        return as(element(index), NCNumber.class, index).intValue();
    }

    public String getString(int index) throws BadMessageException {
        return as(element(index), NCString.class, index).string();
    }

    public NCMap getMap(int index) throws BadMessageException {
        return as(element(index), NCMap.class, index);
    }

    private NCType element(int index) {
        // Out-of-range indexes yield null instead of throwing, leaving the decision to as.
        return (index < list.size()) ? list.get(index) : null;
    }

    @Override
    public boolean equals(Object o) {
        // Equal when same elements in same order.
        return o instanceof NCList && list.equals(((NCList) o).list);
    }

    @Override
    public int hashCode() {
        return list.hashCode();
    }

    @Override
    public String toString() {
        return list.toString();
    }
}
