/*
 * Singleton null message value with type tag 0, printed as the text null.
 */
package com.adobe.versioncue.nativecomm.msg;

public final class NCNull extends NCType {

    public static final NCNull INSTANCE = new NCNull();

    private NCNull() {
    }

    public int getType() {
        return 0;
    }

    @Override
    public String toString() {
        return "null";
    }
}
