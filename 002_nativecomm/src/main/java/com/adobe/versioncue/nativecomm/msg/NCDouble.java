package com.adobe.versioncue.nativecomm.msg;

public final class NCDouble extends NCNumber {

    private final double value;

    public NCDouble(double value) {
        this.value = value;
    }

    public int getType() {
        return 3;
    }

    public int intValue() {
        // A Java cast truncates toward zero, e.g. 2.9 gives 2 and -2.9 gives -2; NaN gives 0.
        return (int) value;
    }

    public long longValue() {
        return (long) value;
    }

    public double doubleValue() {
        return value;
    }
}
