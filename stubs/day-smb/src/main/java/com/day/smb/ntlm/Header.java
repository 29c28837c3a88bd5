/* Stand-in for the com.day.smb library of Day Software, which no registry serves:
   the first 12 bytes of every NTLM message, the signature "NTLMSSP\0" and the
   message type (1 negotiate, 2 challenge, 3 authenticate) as little-endian int. */
package com.day.smb.ntlm;

import com.day.smb.SmbException;
import com.day.smb.SmbInput;

import java.util.Arrays;

public class Header {

    static final byte[] SIGNATURE = {'N', 'T', 'L', 'M', 'S', 'S', 'P', 0};

    private int type;

    public void read(SmbInput in) throws SmbException {
        if (!Arrays.equals(in.readBytes(SIGNATURE.length), SIGNATURE)) {
            throw new SmbException("No NTLMSSP signature");
        }
        type = in.readInt();
    }

    public int getType() {
        return type;
    }
}
