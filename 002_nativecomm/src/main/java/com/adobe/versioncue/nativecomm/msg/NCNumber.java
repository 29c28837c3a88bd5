/*
 * Abstract numeric message value offering int, long and double views of one number.
 */
package com.adobe.versioncue.nativecomm.msg;

public abstract class NCNumber extends NCType {

    public abstract int intValue();

    public abstract long longValue();

    public abstract double doubleValue();

    @Override
    public boolean equals(Object o) {
        // Both views must match: 2^53 and 2^53+1 give the same double but differ as longs.
        return o != null && o.getClass() == getClass() && ((NCNumber) o).doubleValue() == doubleValue()
                && ((NCNumber) o).longValue() == longValue();
    }

    @Override
    public int hashCode() {
        return Double.hashCode(doubleValue());
    }

    @Override
    public String toString() {
        return (getType() == 3) ? String.valueOf(doubleValue()) : String.valueOf(longValue());
    }
}
