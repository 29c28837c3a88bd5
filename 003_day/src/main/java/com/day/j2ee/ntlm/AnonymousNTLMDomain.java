package com.day.j2ee.ntlm;

import com.day.smb.SmbException;
import com.day.smb.ntlm.Type3Message;

import java.net.InetAddress;

/**
 * Implements the anonymous NTLM domain. This domains accepts any response.
 */
class AnonymousNTLMDomain extends DefaultNTLMDomain {

    /**
     * The common challenge for anonymous login. 
     */
    private final byte[] challenge = {
        (byte) 0x38, (byte) 0xe1, (byte) 0x13, (byte) 0x6f,
        (byte) 0xc3, (byte) 0xe8, (byte) 0xe3, (byte) 0xa3
    };


    /**
     * Creates a new anonymous domain.
     *
     * @param localhost the local host, used as domain controller.
     */
    public AnonymousNTLMDomain(InetAddress localhost) {
        // The empty name makes this the domain used when no client domain is known. The local host
        // also supplies the DNS domain that challenges carry.
        super("", localhost);
    }


    /**
     * {@inheritDoc}
     *
     * Returns a common challenge for anonymous login.
     */
    protected byte[] getChallenge(NTLMCallContext callCtx) throws SmbException {
        // The same array is returned for every login and no controller is contacted, so callers
        // must not modify it.
        return challenge;
    }


    /**
     * {@inheritDoc}
     *
     * Returns without performing any checks.
     */
    public void validate(NTLMCallContext callCtx, Type3Message in) throws SmbException {}
}
