/*
 * Wraps a Java long as an NComm value with type tag 8; intValue keeps only the low 32 bits, so 1L
 * << 40 gives 0.
 */
package com.adobe.versioncue.nativecomm.msg;

public final class NCLong extends NCNumber {

    private final long value;

    public NCLong(long value) {
        this.value = value;
    }

    public int getType() {
        return 8;
    }

    public int intValue() {
        return (int) value;
    }

    public long longValue() {
        return value;
    }

    public double doubleValue() {
        return value;
    }
}
