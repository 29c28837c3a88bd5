/* Stand-in for the com.day.smb library of Day Software, which no registry serves:
   writes little-endian values into a growing byte array (NTLM messages). */
package com.day.smb;

import java.io.ByteArrayOutputStream;

public class SmbOutput {

    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    public void writeShort(int value) {
        out.write(value);
        out.write(value >> 8);
    }

    public void writeInt(int value) {
        writeShort(value);
        writeShort(value >> 16);
    }

    public void writeBytes(byte[] b) {
        out.write(b, 0, b.length);
    }

    public byte[] toByteArray() {
        return out.toByteArray();
    }
}
