/*
 * Wraps a Java int as an NComm value with type tag 1; longValue and doubleValue widen it with no
 * loss.
 */
package com.adobe.versioncue.nativecomm.msg;

public final class NCInt extends NCNumber {

    private final int value;

    public NCInt(int value) {
        this.value = value;
    }

    public int getType() {
        return 1;
    }

    public int intValue() {
        return value;
    }

    public long longValue() {
        return (long) value;
    }

    public double doubleValue() {
        return value;
    }
}
