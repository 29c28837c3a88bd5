/* Stand-in for the com.day.smb library of Day Software, which no registry serves: the SMB
   client that passes NTLM authentication through to a domain controller. No domain controller
   can be had here, so this one sends nothing on the network and refuses every exchange. */
package com.day.smb;

import java.net.InetAddress;

public class SmbClient {

    private final InetAddress controller;

    public SmbClient(InetAddress controller) {
        this.controller = controller;
    }

    /**
     * Would negotiate a session with the domain controller and return its
     * 8 byte challenge.
     */
    public byte[] negotiate() throws SmbException {
        throw new SmbException("No domain controller available at " + controller);
    }

    /**
     * Would set up the session with the client's NTLM response.
     */
    public void setup(String user, String domain, byte[] ntlmResponse) throws SmbException {
        throw new SmbException("No domain controller available at " + controller);
    }

    public void close() {
    }
}
