/* Stand-in for the com.day.smb library of Day Software, which no registry serves: the NTLM
   authenticate message. Layout: header, security buffers for LM response (12), NT response
   (20), domain (28), user (36), workstation (44), session key (52), flags (60), data from 64
   on. The constructor argument tells whether the names are UTF-16LE (else OEM). */
package com.day.smb.ntlm;

import com.day.smb.SmbException;
import com.day.smb.SmbInput;
import com.day.smb.SmbOutput;

public class Type3Message extends Message {

    /** Negotiate flag NTLM. */
    private static final int NEGOTIATE_NTLM = 0x00000200;

    private final boolean unicode;

    private byte[] lmResponse = new byte[0];

    private byte[] ntlmResponse = new byte[0];

    private String domain;

    private String userName;

    private String workstation;

    public Type3Message(boolean unicode) {
        this.unicode = unicode;
    }

    public void read(SmbInput in) throws SmbException {
        lmResponse = readBuffer(in);
        ntlmResponse = readBuffer(in);
        domain = getString(readBuffer(in), unicode);
        userName = getString(readBuffer(in), unicode);
        workstation = getString(readBuffer(in), unicode);
    }

    public void write(SmbOutput out) {
        byte[] d = getBytes(domain, unicode);
        byte[] u = getBytes(userName, unicode);
        byte[] w = getBytes(workstation, unicode);
        writeHeader(out, 3);
        int offset = writeBuffer(out, lmResponse, 64);
        offset = writeBuffer(out, ntlmResponse, offset);
        offset = writeBuffer(out, d, offset);
        offset = writeBuffer(out, u, offset);
        offset = writeBuffer(out, w, offset);
        writeBuffer(out, new byte[0], offset);
        out.writeInt((unicode ? NEGOTIATE_UNICODE : 0x00000002) | NEGOTIATE_NTLM);
        out.writeBytes(lmResponse);
        out.writeBytes(ntlmResponse);
        out.writeBytes(d);
        out.writeBytes(u);
        out.writeBytes(w);
    }

    public String getUserName() {
        return userName;
    }

    public String getWorkstation() {
        return workstation;
    }

    public byte[] getNtlmResponse() {
        return ntlmResponse;
    }

    public void setLmResponse(byte[] lmResponse) {
        this.lmResponse = lmResponse;
    }

    public void setNtlmResponse(byte[] ntlmResponse) {
        this.ntlmResponse = ntlmResponse;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setWorkstation(String workstation) {
        this.workstation = workstation;
    }
}
