/* Stand-in for the com.day.smb library of Day Software, which no registry serves: the NTLM
   negotiate message. Layout: header, flags (12), domain (16) and workstation (24) security
   buffers, data from 32 on in OEM characters; each name is there only if its flag says so. */
package com.day.smb.ntlm;

import com.day.smb.SmbException;
import com.day.smb.SmbInput;
import com.day.smb.SmbOutput;

public class Type1Message extends Message {

    private static final int DOMAIN_SUPPLIED = 0x00001000;

    private static final int WORKSTATION_SUPPLIED = 0x00002000;

    /** Unicode, OEM, request target, NTLM. */
    private int flags = 0x00000207;

    private String domain;

    private String workstation;

    public void read(SmbInput in) throws SmbException {
        flags = in.readInt();
        byte[] d = readBuffer(in);
        byte[] w = readBuffer(in);
        domain = (flags & DOMAIN_SUPPLIED) != 0 ? getString(d, false) : null;
        workstation = (flags & WORKSTATION_SUPPLIED) != 0 ? getString(w, false) : null;
    }

    public void write(SmbOutput out) {
        byte[] d = getBytes(domain, false);
        byte[] w = getBytes(workstation, false);
        int f = flags & ~(DOMAIN_SUPPLIED | WORKSTATION_SUPPLIED);
        if (domain != null) {
            f |= DOMAIN_SUPPLIED;
        }
        if (workstation != null) {
            f |= WORKSTATION_SUPPLIED;
        }
        writeHeader(out, 1);
        out.writeInt(f);
        writeBuffer(out, w, writeBuffer(out, d, 32));
        out.writeBytes(d);
        out.writeBytes(w);
    }

    /** @return the domain the client names, or null if it names none. */
    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public void setWorkstation(String workstation) {
        this.workstation = workstation;
    }
}
