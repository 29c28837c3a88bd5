/* Stand-in for the com.day.smb library of Day Software, which no registry serves: the NTLM
   challenge message. Layout: header, target name security buffer (12), flags (20), 8 byte
   challenge (24), 8 byte context (32), target info security buffer (40), data from 48 on.
   Target info is a list of AV pairs (id short, length short, UTF-16LE value) ended by id 0:
   1 server, 2 domain, 3 FQ DNS host, 4 DNS domain, 5 parent (tree) domain. */
package com.day.smb.ntlm;

import com.day.smb.SmbException;
import com.day.smb.SmbInput;
import com.day.smb.SmbOutput;

public class Type2Message extends Message {

    private int flags;

    private byte[] challenge = new byte[8];

    private byte[] context = new byte[8];

    private String targetName;

    /** Target info values, indexed by AV pair id. */
    private final String[] info = new String[6];

    public void read(SmbInput in) throws SmbException {
        byte[] target = readBuffer(in);
        flags = in.readInt();
        challenge = in.readBytes(8);
        context = in.readBytes(8);
        SmbInput pairs = new SmbInput(readBuffer(in));
        targetName = getString(target, (flags & NEGOTIATE_UNICODE) != 0);
        for (int id = pairs.readShort(); id != 0; id = pairs.readShort()) {
            String value = getString(pairs.readBytes(pairs.readShort()), true);
            if (id < info.length) {
                info[id] = value;
            }
        }
    }

    public void write(SmbOutput out) {
        byte[] target = getBytes(targetName, (flags & NEGOTIATE_UNICODE) != 0);
        SmbOutput pairs = new SmbOutput();
        for (int id = 1; id < info.length; id++) {
            if (info[id] != null) {
                byte[] value = getBytes(info[id], true);
                pairs.writeShort(id);
                pairs.writeShort(value.length);
                pairs.writeBytes(value);
            }
        }
        pairs.writeInt(0);
        byte[] targetInfo = pairs.toByteArray();

        writeHeader(out, 2);
        int offset = writeBuffer(out, target, 48);
        out.writeInt(flags);
        out.writeBytes(challenge);
        out.writeBytes(context);
        writeBuffer(out, targetInfo, offset);
        out.writeBytes(target);
        out.writeBytes(targetInfo);
    }

    public byte[] getChallenge() {
        return challenge;
    }

    public void setChallenge(byte[] challenge) {
        this.challenge = challenge;
    }

    public void setContext(byte[] context) {
        this.context = context;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public void setTargetName(String targetName) {
        this.targetName = targetName;
    }

    public void setServer(String server) {
        info[1] = server;
    }

    public void setDomain(String domain) {
        info[2] = domain;
    }

    public void setFqDnsHost(String fqDnsHost) {
        info[3] = fqDnsHost;
    }

    public void setDnsDomain(String dnsDomain) {
        info[4] = dnsDomain;
    }

    public void setParentDomain(String parentDomain) {
        info[5] = parentDomain;
    }
}
