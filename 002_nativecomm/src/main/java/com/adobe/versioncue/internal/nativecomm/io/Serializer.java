/*
 * Encodes and decodes NC values on a pair of streams in a tagged binary format. Every value is a
 * big-endian int type tag followed by its payload; lists and maps are a count followed by their
 * elements, read and written recursively. Strings are UTF-8, and both strings and raw data are a
 * byte length followed by the bytes, padded with zero bytes to a multiple of four. The handshake
 * map is only stored here: SerializerFactory sets it and Host reads it. dispose can first send a
 * null value, which a ConnectionHandler on the other end treats as the end of the conversation.
 */
package com.adobe.versioncue.internal.nativecomm.io;

import com.adobe.versioncue.nativecomm.io.ISerializer;
import com.adobe.versioncue.nativecomm.msg.NCBool;
import com.adobe.versioncue.nativecomm.msg.NCData;
import com.adobe.versioncue.nativecomm.msg.NCDate;
import com.adobe.versioncue.nativecomm.msg.NCDouble;
import com.adobe.versioncue.nativecomm.msg.NCInt;
import com.adobe.versioncue.nativecomm.msg.NCList;
import com.adobe.versioncue.nativecomm.msg.NCLong;
import com.adobe.versioncue.nativecomm.msg.NCMap;
import com.adobe.versioncue.nativecomm.msg.NCNull;
import com.adobe.versioncue.nativecomm.msg.NCNumber;
import com.adobe.versioncue.nativecomm.msg.NCString;
import com.adobe.versioncue.nativecomm.msg.NCType;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Map;

public class Serializer implements ISerializer {

    // padding bytes used to align strings and data to 4 bytes
    private static final byte[] ALIGN_BUFFER = new byte[3];

    private boolean isValid = true;
    private final DataInputStream in;
    private final DataOutputStream out;
    /**
     * Set by SerializerFactory after the handshake; null until then.
     */
    private NCMap handshake;

    public Serializer(InputStream in, OutputStream out) {
        this.in = new DataInputStream(in);
        this.out = new DataOutputStream(out);
    }

    public NCMap handshake() {
        return handshake;
    }

    public NCType read() throws IOException {
        // Tags: 0 null, 1 int, 2 bool stored as an int, 3 double, 4 string, 5 data, 6 list, 7 map,
        // 8 long, 9 date stored as a long. Any other tag raises IllegalArgumentException.
        int theType = in.readInt();

        switch (theType) {
        case 0:
            return NCNull.INSTANCE;
        case 1:
            return new NCInt(in.readInt());
        case 2:
            // Any non-zero int reads as true.
            return NCBool.getBoolean(in.readInt() != 0);
        case 3:
            return new NCDouble(in.readDouble());
        case 4:
            return readChars();
        case 5:
            return readData();
        case 6:
            return readList();
        case 7:
            return readMap();
        case 8:
            return new NCLong(in.readLong());
        case 9:
            return new NCDate(in.readLong());
        }

        throw new IllegalArgumentException();
    }

    public ISerializer write(NCType val) throws IOException {
        // write type tag first
        int type = val.getType();
        // The tag comes from the value itself and must match the cast below. For example, a value
        // reporting type 4 must be an NCString.
        out.writeInt(type);

        switch (type) {
        case 0:
            break;
        case 1:
            out.writeInt(((NCNumber)val).intValue());
            break;
        case 2:
            out.writeInt(((NCBool)val).booleanValue() ? 1 : 0);
            break;
        case 3:
            out.writeDouble(((NCNumber)val).doubleValue());
            break;
        case 4:
            writeChars(((NCString)val).string());
            break;
        case 5:
            writeData((NCData)val);
            break;
        case 6:
            writeList((NCList)val);
            break;
        case 7:
            writeMap((NCMap)val);
            break;
        case 8:
            out.writeLong(((NCNumber)val).longValue());
            break;
        case 9:
            out.writeLong(((NCDate)val).millis());
            break;
        default:
            throw new IllegalArgumentException();
        }
        return this;
    }

    public ISerializer flush() throws IOException {
        out.flush();
        return this;
    }

    public void dispose(boolean sendShutdownMessage) {
        if (sendShutdownMessage) {
            // Write failures are ignored so that the streams are still closed.
            try { write(NCNull.INSTANCE).flush(); } catch (IOException ignored) { /* NOP */ }
        }
        isValid = false;
        try { in.close(); out.close(); } catch (IOException ignored) { /* NOP */ }
    }

    public boolean isValid() {
        return isValid;
    }

    public void handshake(NCMap handshake) {
        this.handshake = handshake;
    }

    private NCList readList() throws IOException {
        int count = in.readInt();
        // The count read from the stream sizes the list before any element is read.
        NCList result = new NCList(count);

        for (int i = 0; i < count; ++i) {
            result.add(read());
        }

        return result;
    }

    private void writeList(NCList arr) throws IOException {
        int count = arr.size();
        out.writeInt(count);

        for (int i = 0; i < count; ++i) {
            write(arr.get(i));
        }
    }

    private NCMap readMap() throws IOException {
        NCMap result = new NCMap();
        int count = in.readInt();
        for (int i = 0; i < count; ++i) {
            // Keys are full NC values, not just strings, and each is read recursively.
            NCType key = read();
            NCType val = read();
            result.put(key, val);
        }
        return result;
    }

    private void writeMap(NCMap dict) throws IOException {
        int count = dict.size();
        out.writeInt(count);

        for (Map.Entry<NCType,NCType> entry : dict.entrySet()) {
            write(entry.getKey());
            write(entry.getValue());
        }
    }

    private NCString readChars() throws IOException {
        int len = in.readInt();
        // Rounds up to a multiple of four: len 5 gives 8, len 8 stays 8, and len 0 reads nothing.
        int alignedLen = (len+3) & ~3;

        byte[] buf = new byte[alignedLen];
        in.readFully(buf);

        // Only the first len bytes are decoded; the padding is discarded.
        return new NCString(new String(buf, 0, len, "UTF-8"));
    }

    private void writeChars(String val) throws IOException {
        byte[] buf = val.getBytes("UTF-8");
        out.writeInt(buf.length);
        out.write(buf);

        // Pads to the next multiple of four. Five bytes leave align 1, so 3 padding bytes are
        // written.
        int align = buf.length & 3;
        if (align != 0) {
            out.write(ALIGN_BUFFER, 0, 4-align);
        }
    }

    private NCData readData() throws IOException {
        int len = in.readInt();
        int alignedLen = (len+3) & ~3;

        byte[] buf = new byte[alignedLen];
        in.readFully(buf);

        // The array keeps its padding, but NCData is given offset 0 and length len.
        return new NCData(buf, 0, len);
    }

    private void writeData(NCData data) throws IOException {
        ByteBuffer buf = data.bytes();

        // remaining() counts the bytes from position to limit, so only that part is sent.
        int count = buf.remaining();
        out.writeInt(count);

        // With a backing array the bytes are written without moving the buffer's position;
        // otherwise buf.get advances the position to the limit.
        if (buf.hasArray()) {
            byte[] b = buf.array();
            out.write(b, buf.position(), buf.remaining());
        } else {
            byte[] b = new byte[count];
            buf.get(b);
            out.write(b);
        }

        int align = count & 3;
        if (align != 0) {
            out.write(ALIGN_BUFFER, 0, 4-align);
        }
    }
}
