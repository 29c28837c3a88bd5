/*
 * Byte data held as a ByteBuffer view. The constructors wrap or duplicate the caller's storage
 * rather than copying it, so the bytes are shared, while position and limit are fixed at
 * construction.
 */
package com.adobe.versioncue.nativecomm.msg;

import java.nio.ByteBuffer;

public final class NCData extends NCType {

    private final ByteBuffer bytes;

    public NCData(byte[] bytes) {
        this(bytes, 0, bytes.length);
    }

    public NCData(byte[] bytes, int offset, int length) {
        // With offset 4 and length 10, position is 4 and limit is 14, so remaining() is 10.
        this.bytes = ByteBuffer.wrap(bytes, offset, length);
    }

    public NCData(ByteBuffer bytes) {
        this.bytes = bytes.duplicate();
    }

    public int getType() {
        return 5;
    }

    /** The data, positioned at its first byte. */
    public ByteBuffer bytes() {
        // Callers get their own position and limit, so reading the returned buffer never moves
        // this one.
        return bytes.duplicate();
    }

    public byte[] byteArray() {
        byte[] result = new byte[bytes.remaining()];
        // Copies only the remaining bytes, through a duplicate, so this buffer's position stays
        // put.
        bytes.duplicate().get(result);
        return result;
    }

    @Override
    public boolean equals(Object o) {
        // ByteBuffer.equals compares only the remaining bytes, so equal content at different
        // offsets is equal.
        return o instanceof NCData && bytes.equals(((NCData) o).bytes);
    }

    @Override
    public int hashCode() {
        return bytes.hashCode();
    }

    @Override
    public String toString() {
        return "<data " + bytes.remaining() + " bytes>";
    }
}
