/*
 * Checks the binary format of Serializer. One value of each type tag is written and read back from
 * a byte array, and a second value after it shows that the reader stops exactly at the end of the
 * first. The second test feeds a handshake to the serializer one byte per read, the way a socket
 * may deliver it, and expects the peer's map back.
 */
package com.adobe.versioncue.internal.nativecomm;

import static org.junit.Assert.assertEquals;

import com.adobe.versioncue.internal.nativecomm.io.Serializer;
import com.adobe.versioncue.internal.nativecomm.io.SerializerFactory;
import com.adobe.versioncue.nativecomm.msg.NCBool;
import com.adobe.versioncue.nativecomm.msg.NCData;
import com.adobe.versioncue.nativecomm.msg.NCDate;
import com.adobe.versioncue.nativecomm.msg.NCDouble;
import com.adobe.versioncue.nativecomm.msg.NCInt;
import com.adobe.versioncue.nativecomm.msg.NCList;
import com.adobe.versioncue.nativecomm.msg.NCLong;
import com.adobe.versioncue.nativecomm.msg.NCMap;
import com.adobe.versioncue.nativecomm.msg.NCNull;
import com.adobe.versioncue.nativecomm.msg.NCString;
import com.adobe.versioncue.nativecomm.msg.NCType;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;

import org.junit.Test;

public class SerializerTest {

    @Test
    public void everyTypeTagRoundTrips() throws Exception {
        // Values in tag order, 0 to 9, so the index of each element equals its tag; the loop below
        // checks this before any bytes are written.
        NCList all = new NCList(10).add(NCNull.INSTANCE).add(new NCInt(-7)).add(NCBool.TRUE)
                .add(new NCDouble(2.5)).add(new NCString("odd\u00e9")).add(new NCData(new byte[] { 1, 2, 3, 4, 5 }))
                .add(new NCList(1).add(new NCString("x"))).add(new NCMap().put("k", 1).put("b", false))
                .add(new NCLong(1L << 40)).add(new NCDate(1234567890123L));
        for (int tag = 0; tag < 10; ++tag)
            assertEquals(tag, all.get(tag).getType());

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // A serializer with a null input only writes and one with a null output only reads; the
        // trailing string proves that reading the list does not consume bytes beyond it.
        new Serializer(null, bytes).write(all).write(new NCString("end")).flush();
        Serializer in = new Serializer(new ByteArrayInputStream(bytes.toByteArray()), null);
        NCType read = in.read();
        assertEquals(all, read);
        assertEquals(new NCString("end"), in.read());
    }

    @Test
    public void handshakeReadsPrefixArrivingInPieces() throws Exception {
        NCMap reply = new NCMap().put("client-id", "c");
        ByteArrayOutputStream peer = new ByteArrayOutputStream();
        // The eight-byte prefix that the handshake reader expects, followed by the serialized map
        // it should return.
        peer.write(new byte[] { 'V', 'C', 'N', 'C', 0, 0, 1, 0x2C });
        new Serializer(null, peer).write(reply).flush();
        // a stream that delivers one byte per read, as a socket may
        FilterInputStream in = new FilterInputStream(new ByteArrayInputStream(peer.toByteArray())) {
            @Override
            public int read(byte[] b, int off, int len) throws java.io.IOException {
                return super.read(b, off, Math.min(len, 1));
            }
        };
        assertEquals(reply, SerializerFactory.getInstance().serializer(in, new ByteArrayOutputStream()).handshake());
    }
}
