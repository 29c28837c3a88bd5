/*
 * Sets up a serialized connection over raw streams in two steps, bounded together by one timeout.
 * First each side sends an eight-byte prefix of the 'VCNC' tag and a protocol number, and the
 * peer's number must equal PROTOCOL_VERSION. Then a handshake map is written and a map is expected
 * back. The reply map is stored on the new Serializer for callers such as Host, which read the
 * client identity from it. On timeout the input stream is closed, and the failure surfaces as
 * ServiceTimeoutException.
 */
package com.adobe.versioncue.internal.nativecomm.io;

import com.adobe.versioncue.internal.nativecomm.TimeOut;
import com.adobe.versioncue.nativecomm.NativeCommException;
import com.adobe.versioncue.nativecomm.ServiceTimeoutException;
import com.adobe.versioncue.nativecomm.io.ISerializer;
import com.adobe.versioncue.nativecomm.msg.NCMap;
import com.adobe.versioncue.nativecomm.msg.NCType;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Implements the transport layer protocol: stream prefix exchange and
 * connection handshake.
 */
public final class SerializerFactory {

    private static final byte[] NCOMM_TAG = new byte[] { 'V', 'C', 'N', 'C' };

    /**
     * Sent in every prefix and in the handshake map; a peer announcing any other value is
     * rejected.
     */
    private static final int PROTOCOL_VERSION = 0x0000012C;

    private static final SerializerFactory INSTANCE = new SerializerFactory();

    /** Singleton instance of SerializerFactory. */
    public static SerializerFactory getInstance() {
        return INSTANCE;
    }

    private SerializerFactory() {
    }

    public ISerializer serializer(final InputStream in,
            final OutputStream out) throws NativeCommException
    {
        try {
            return TimeOut.execute(
                // interface implementation
                new TimeOut.ITarget<ISerializer>() {
                    @Override
                    public ISerializer call() throws NativeCommException {
                        try {
                            return createSerializer(in, out);
                        } catch (IOException ioe) {
                            // I/O failures are wrapped so that callers see only
                            // NativeCommException.
                            throw new NativeCommException("I/O error initializing connection", ioe);
                        }
                    }
                    @Override
                    public void timeout() {
                        try {
                            // Closing the input is the only timeout action, and errors from close
                            // are ignored.
                            in.close();
                        } catch (IOException ioex) {
                            // NOP
                        }
                    }
                }, 50000 // 50sec
            );
        } catch (TimeOut.TimeoutException toex) {
            // Callers see a timeout as ServiceTimeoutException, a NativeCommException type, rather
            // than TimeOut's own exception.
            throw new ServiceTimeoutException("handshake timeout");
        }
    }

    private ISerializer createSerializer(InputStream in,
            OutputStream out) throws IOException, NativeCommException
    {
        // This side's prefix is written before the peer's is read, so two ends doing the same
        // thing do not wait on each other.
        writeStreamPrefix(out, PROTOCOL_VERSION);
        int proto = readStreamPrefix(in);

        switch (proto) {
        case PROTOCOL_VERSION:
            Serializer result = new Serializer(in, out);
            result.handshake(doHandshake(result));
            return result;
        default:
            // Any mismatch, higher or lower, fails the connection.
            throw new NativeCommException("Connection handshake failed (protocol: "+proto+")");
        }
    }

    private int readStreamPrefix(InputStream in)
        throws IOException, NativeCommException
    {
        byte[] buf = new byte[8];

        // Exactly eight bytes are required: four tag bytes, then a big-endian version. For
        // example, bytes 00 01 02 FF give 0x000102FF; the 0xFF masks stop a byte such as FF from
        // sign-extending across the higher bits.
        new DataInputStream(in).readFully(buf); // EOFException if the stream ends first

        if (NCOMM_TAG[0] != buf[0] || NCOMM_TAG[1] != buf[1] ||
            NCOMM_TAG[2] != buf[2] || NCOMM_TAG[3] != buf[3])
        {
            throw new NativeCommException("Bad ncomm stream (missing 'VCNC' tag)");
        }

        // Read version in network byte order (big-endian)
        return (buf[4] << 24) | ((0xFF & buf[5]) << 16) | ((0xFF & buf[6]) << 8) | (0xFF & buf[7]);
    }

    private void writeStreamPrefix(OutputStream out, int protocol) throws IOException {
        // Mirror of readStreamPrefix: the tag, then the protocol number split into four bytes,
        // most significant first.
        byte[] buf = new byte[] {
            NCOMM_TAG[0], NCOMM_TAG[1], NCOMM_TAG[2], NCOMM_TAG[3],
            (byte) (protocol >> 24),
            (byte) (protocol >> 16),
            (byte) (protocol >> 8),
            (byte)  protocol,
        };

        out.write(buf);
        // Flushed so the peer can read the prefix before this side blocks on its own read.
        out.flush();
    }

    /**
     * Performs the connection handshake.
     *
     * <p>This version writes the handshake message to the output stream and
     * waits for the reply.  The response to the handshake is expected to be an
     * NCMap value.  Other return types will cause a NativeCommException.
     *
     * @param serializer the serializer for the handshake communication
     *
     * @return the handshake reply.
     */
    private NCMap doHandshake(ISerializer serializer)
        throws IOException, NativeCommException
    {
        NCMap handshake = new NCMap();
        // Both keys carry the same protocol number.
        handshake.put("version", PROTOCOL_VERSION);
        handshake.put("protocol", PROTOCOL_VERSION);

        // write returns the serializer itself, so the flush applies to the same stream.
        serializer.write(handshake).flush();

        NCType incoming = serializer.read();

        // Type 7 is the map tag used by Serializer.
        if (incoming.getType() == 7)
            return (NCMap)incoming;

        throw new NativeCommException("Bad connection handshake: "+incoming);
    }
}
