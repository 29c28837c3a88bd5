package com.day.j2ee.ntlm;

import com.day.smb.SmbException;
import com.day.smb.ntlm.Type1Message;
import com.day.smb.ntlm.Type2Message;
import com.day.smb.ntlm.Type3Message;

/**
 * A NTLM domain, which challenges the clients and validates their responses.
 */
public interface NTLMDomain {

    /**
     * Answers the negotiate message of a client with a challenge.
     *
     * @param callCtx the context of this authentication.
     * @param in the Type1 message of the client.
     * @return the Type2 message to send to the client.
     * @throws SmbException if no challenge could be created.
     */
    Type2Message challenge(NTLMCallContext callCtx, Type1Message in) throws SmbException;

    /**
     * Validates the response of a client to the challenge.
     *
     * @param callCtx the context of this authentication.
     * @param in the Type3 message of the client.
     * @throws SmbException if the response could not be validated.
     */
    void validate(NTLMCallContext callCtx, Type3Message in) throws SmbException;

    /**
     * Releases the resources held for an authentication.
     *
     * @param callCtx the context of this authentication.
     */
    void release(NTLMCallContext callCtx);

    /**
     * Returns the name of this domain.
     *
     * @return the domain name.
     */
    String getName();

    /**
     * Returns the fully qualified DNS domain of this domain.
     *
     * @return the DNS domain or null if it is not known.
     */
    String getDnsDomain();
}
