/*
 * Boolean value. The constructor is private and getBoolean returns one of the two shared
 * instances, so every boolean value is TRUE or FALSE and identity comparison matches value.
 */
package com.adobe.versioncue.nativecomm.msg;

public final class NCBool extends NCType {

    public static final NCBool TRUE = new NCBool(true);
    public static final NCBool FALSE = new NCBool(false);

    private final boolean value;

    private NCBool(boolean value) {
        this.value = value;
    }

    public static NCBool getBoolean(boolean value) {
        return value ? TRUE : FALSE;
    }

    public int getType() {
        return 2;
    }

    public boolean booleanValue() {
        return value;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
