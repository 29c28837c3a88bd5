/* Stand-in for the com.day.smb library of Day Software, which no registry serves:
   reads little-endian values from a byte array (NTLM messages). */
package com.day.smb;

public class SmbInput {

    private final byte[] data;

    private int pos;

    public SmbInput(byte[] data) {
        this.data = data;
    }

    public int readShort() throws SmbException {
        byte[] b = readBytes(2);
        return (b[0] & 0xff) | (b[1] & 0xff) << 8;
    }

    public int readInt() throws SmbException {
        byte[] b = readBytes(4);
        return (b[0] & 0xff) | (b[1] & 0xff) << 8 | (b[2] & 0xff) << 16 | (b[3] & 0xff) << 24;
    }

    public byte[] readBytes(int length) throws SmbException {
        byte[] b = readBytes(pos, length);
        pos += length;
        return b;
    }

    /**
     * Returns {@code length} bytes at the absolute {@code offset}, leaving the
     * read position where it is.
     */
    public byte[] readBytes(int offset, int length) throws SmbException {
        if (offset < 0 || length < 0 || offset + length > data.length) {
            throw new SmbException("Data too short: " + length + " bytes at "
                    + offset + " wanted, " + data.length + " available");
        }
        byte[] b = new byte[length];
        System.arraycopy(data, offset, b, 0, length);
        return b;
    }
}
