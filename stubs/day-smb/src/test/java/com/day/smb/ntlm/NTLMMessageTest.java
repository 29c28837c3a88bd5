package com.day.smb.ntlm;

import static org.junit.Assert.*;

import com.day.smb.*;
import java.util.Arrays;
import org.junit.Test;

public class NTLMMessageTest {

    private static byte[] encode(Message m) {
        SmbOutput out = new SmbOutput();
        m.write(out);
        return out.toByteArray();
    }

    /** Decodes like NTLMAuthenticationHandler does, checks that it encodes back alike. */
    private static <T extends Message> T roundTrip(Message m, T decoded, int type) throws Exception {
        byte[] data = encode(m);
        assertEquals("NTLMSSP\0", new String(data, 0, 8, "ISO-8859-1"));
        SmbInput in = new SmbInput(Base64.decode(Base64.encode(data)));
        Header hdr = new Header();
        hdr.read(in);
        assertEquals(type, hdr.getType());
        decoded.read(in);
        assertArrayEquals(data, encode(decoded));
        return decoded;
    }

    @Test
    public void type1() throws Exception {
        Type1Message m = new Type1Message();
        m.setDomain("DOM");
        m.setWorkstation("WS1");
        assertEquals("DOM", roundTrip(m, new Type1Message(), 1).getDomain());
        assertNull(roundTrip(new Type1Message(), new Type1Message(), 1).getDomain());
    }

    @Test
    public void type2() throws Exception {
        byte[] challenge = {1, 2, 3, 4, 5, 6, 7, 8};
        Type2Message m = new Type2Message();
        m.setChallenge(challenge);
        m.setFlags(0xa0818205);
        m.setTargetName("DOM");
        m.setDomain("DOM");
        m.setServer("HOST");
        m.setDnsDomain("example.com");
        assertArrayEquals(challenge, roundTrip(m, new Type2Message(), 2).getChallenge());
        assertArrayEquals(challenge, Arrays.copyOfRange(encode(m), 24, 32));
    }

    @Test
    public void type3() throws Exception {
        byte[] response = new byte[24];
        Arrays.fill(response, (byte) 7);
        Type3Message m = new Type3Message(true);
        m.setLmResponse(new byte[24]);
        m.setNtlmResponse(response);
        m.setDomain("DOM");
        m.setUserName("alice");
        m.setWorkstation("WS1");
        Type3Message r = roundTrip(m, new Type3Message(true), 3);
        assertEquals("alice", r.getUserName());
        assertEquals("WS1", r.getWorkstation());
        assertArrayEquals(response, r.getNtlmResponse());
        // user name security buffer at 36: length, max length, offset
        byte[] data = encode(m);
        SmbInput in = new SmbInput(data);
        int length = in.readBytes(36, 1)[0];
        int offset = new SmbInput(in.readBytes(40, 4)).readInt();
        assertEquals("alice", new String(data, offset, length, "UTF-16LE"));
    }
}
