/*
 * Wraps a Java string as the message value of type tag 4; equals, hashCode and toString all defer
 * to the wrapped string.
 */
package com.adobe.versioncue.nativecomm.msg;

public final class NCString extends NCType {

    private final String string;

    public NCString(String string) {
        this.string = string;
    }

    public int getType() {
        return 4;
    }

    public String string() {
        return string;
    }

    @Override
    public boolean equals(Object o) {
        // A null argument fails the instanceof test and gives false.
        return o instanceof NCString && string.equals(((NCString) o).string);
    }

    @Override
    public int hashCode() {
        return string.hashCode();
    }

    @Override
    public String toString() {
        return string;
    }
}
