/* Stand-in for the com.day.smb library of Day Software, which no registry serves:
   the principal of an NTLM authenticated request, named by its user name. */
package com.day.smb.ntlm;

import java.security.Principal;

public class NTLMPrincipal implements Principal {

    private final String user;

    private final String workstation;

    private final String domain;

    private final byte[] challenge;

    private final byte[] response;

    public NTLMPrincipal(String user, String workstation, String domain,
                         byte[] challenge, byte[] response) {
        this.user = user;
        this.workstation = workstation;
        this.domain = domain;
        this.challenge = challenge;
        this.response = response;
    }

    public String getName() {
        return user;
    }
}
