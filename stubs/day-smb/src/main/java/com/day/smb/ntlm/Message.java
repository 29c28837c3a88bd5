/* Stand-in for the com.day.smb library of Day Software, which no registry serves: base of
   the NTLM messages. read() reads what follows the Header (offsets of the security buffers
   count from the start of the message); write() writes the whole message with its header.
   A security buffer is length (short), max length (short) and offset (int) of its data. */
package com.day.smb.ntlm;

import com.day.smb.SmbException;
import com.day.smb.SmbInput;
import com.day.smb.SmbOutput;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public abstract class Message {

    /** Negotiate flag: strings are UTF-16LE, else OEM (8 bit). */
    static final int NEGOTIATE_UNICODE = 0x00000001;

    public abstract void read(SmbInput in) throws SmbException;

    public abstract void write(SmbOutput out);

    static void writeHeader(SmbOutput out, int type) {
        out.writeBytes(Header.SIGNATURE);
        out.writeInt(type);
    }

    /** Reads a security buffer and returns the data it points at. */
    static byte[] readBuffer(SmbInput in) throws SmbException {
        int length = in.readShort();
        in.readShort();
        int offset = in.readInt();
        return in.readBytes(offset, length);
    }

    /**
     * Writes the security buffer of {@code data} placed at {@code offset},
     * returns the offset of the data that follows it.
     */
    static int writeBuffer(SmbOutput out, byte[] data, int offset) {
        out.writeShort(data.length);
        out.writeShort(data.length);
        out.writeInt(offset);
        return offset + data.length;
    }

    static byte[] getBytes(String s, boolean unicode) {
        return s == null ? new byte[0] : s.getBytes(charset(unicode));
    }

    static String getString(byte[] b, boolean unicode) {
        return new String(b, charset(unicode));
    }

    private static Charset charset(boolean unicode) {
        return unicode ? StandardCharsets.UTF_16LE : StandardCharsets.ISO_8859_1;
    }
}
