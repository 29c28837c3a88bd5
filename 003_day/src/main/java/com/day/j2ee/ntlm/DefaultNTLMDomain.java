package com.day.j2ee.ntlm;

import com.day.j2ee.servletengine.Constants;
import com.day.smb.SmbClient;
import com.day.smb.SmbException;
import com.day.smb.ntlm.Type1Message;
import com.day.smb.ntlm.Type2Message;
import com.day.smb.ntlm.Type3Message;

import java.net.InetAddress;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Default implementation of {@link NTLMDomain}. This implements SMB pass
 * through authentication.
 */
class DefaultNTLMDomain implements NTLMDomain, Constants {

    /**
     * Servlet engine logger.
     */
    private static final Logger SEL = LoggerFactory.getLogger("servletengine");

    /**
     * Attribute name under which to store the SMBClient during authentication.
     */
    private static final String CLIENT_ATTR_NAME = "smbclient";

    /**
     * The name of this domain.
     */
    private final String name;

    /**
     * The fully qualified DNS domain.
     */
    private final String dnsDomain;

    /**
     * The domain controller.
     */
    private final InetAddress controller;


    /**
     * Creates a new domain.
     *
     * @param name the domain name.
     * @param controller the domain controller.
     */
    public DefaultNTLMDomain(String name, InetAddress controller) {
        this.name = name;
        this.controller = controller;
        // The DNS domain is resolved once, here, with a reverse lookup. It may be null, and then
        // every challenge carries a null DNS and parent domain.
        this.dnsDomain = getDnsDomain(controller);
    }


    /**
     * In its default implementation gets a connection to the domain controller.
     */
    public Type2Message challenge(NTLMCallContext callCtx, Type1Message in) throws SmbException {
        byte[] challenge = getChallenge(callCtx);

        Type2Message out = new Type2Message();
        out.setChallenge(challenge);
        // The context is eight zero bytes.
        out.setContext(new byte[8]);
        out.setDnsDomain(dnsDomain);
        out.setDomain(name);
        // negotiate flags of the challenge message
        out.setFlags(0xa0818205);
        out.setFqDnsHost(controller.getCanonicalHostName());
        out.setParentDomain(dnsDomain);
        out.setServer(controller.getHostName().toUpperCase());
        out.setTargetName(name);
        return out;
    }


    /**
     * Create the challenge to send to the client. This default implementation
     * connects to the domain controller and uses its 8 byte challenge.
     *
     * @param callCtx Used to setup the return connection.
     * @throws SmbException if an error occurs.
     */
    protected byte[] getChallenge(NTLMCallContext callCtx) throws SmbException {
        // A client left by an earlier challenge in this context is closed before being replaced.
        // This keeps repeated Type1 messages from leaking connections.
        SmbClient client = (SmbClient) callCtx.getAttribute(CLIENT_ATTR_NAME);
        if (client != null) {
            client.close();
        }

        client = new SmbClient(controller);
        callCtx.setAttribute(CLIENT_ATTR_NAME, client);
        // The controller's own challenge is handed to the client, so that validate can pass the
        // client's response back over this same connection.
        return client.negotiate();
    }


    /**
     * {@inheritDoc}
     *
     * In its default implementation continues connection with domain controller.
     */
    public void validate(NTLMCallContext callCtx, Type3Message in) throws SmbException {
        // This needs getChallenge to have run first in the same context; otherwise client is null
        // and this throws a NullPointerException.
        SmbClient client = (SmbClient) callCtx.getAttribute(CLIENT_ATTR_NAME);
        client.setup(in.getUserName(), name, in.getNtlmResponse());
    }


    /**
     * {@inheritDoc}
     *
     * Closes the connection used for auth.
     */
    public void release(NTLMCallContext callCtx) {
        SmbClient client = (SmbClient) callCtx.getAttribute(CLIENT_ATTR_NAME);
        if (client != null) {
            client.close();
        }
    }


    /**
     * {@inheritDoc}
     */
    public String getName() {
        return name;
    }


    /**
     * {@inheritDoc}
     */
    public String getDnsDomain() {
        return dnsDomain;
    }


    /**
     * Returns the DNS domain of {@code addr} by removing the first part of the
     * canonical name of addr. If it fails a warning is logged and this method
     * returns null.
     *
     * @param addr the address to determine the dns domain of.
     * @return the DNS domain or null if it could not be determined.
     */
    private static String getDnsDomain(InetAddress addr) {
        String hostname = addr.getCanonicalHostName();
        String hostaddr = addr.getHostAddress();
        // The canonical name equals the address text when reverse lookup fails.
        if (hostname.equals(hostaddr)) {
            SEL.warn("Unable to determine hostname of {}.", hostaddr);
            return null;
        }

        int index = hostname.indexOf('.');
        if (index == -1) {
            SEL.warn("Unable to determine FQDN of {}.", hostaddr);
            return null;
        }

        // For example, "host.a.b" yields "a.b".
        return hostname.substring(index + 1);
    }
}
