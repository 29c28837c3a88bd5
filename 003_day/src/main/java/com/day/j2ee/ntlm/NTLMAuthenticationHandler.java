package com.day.j2ee.ntlm;

import com.day.j2ee.servletengine.Constants;
import com.day.j2ee.servletengine.RequestImpl;
import com.day.j2ee.servletengine.ResponseImpl;
import com.day.smb.SmbException;
import com.day.smb.SmbInput;
import com.day.smb.SmbOutput;
import com.day.smb.netbios.NBException;
import com.day.smb.ntlm.Base64;
import com.day.smb.ntlm.Header;
import com.day.smb.ntlm.Message;
import com.day.smb.ntlm.NTLMPrincipal;
import com.day.smb.ntlm.Type1Message;
import com.day.smb.ntlm.Type2Message;
import com.day.smb.ntlm.Type3Message;

import java.security.Principal;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Authenticates the request using NTLM. This one authenticates the request
 * against a single domain using the challenge-response protocol.
 */
public class NTLMAuthenticationHandler implements NTLMCallContext, Constants {

    /**
     * Servlet engine logger.
     */
    private static final Logger SEL = LoggerFactory.getLogger("servletengine");

    /**
     * NTLM message prefix.
     */
    private static final String NTLM_PREFIX = "NTLM ";

    /**
     * State before any protocol activity (Type1 message).
     */
    private static final int NONE = 0;

    /**
     * State after challenge Type2 message.
     */
    private static final int CHALLENGED = 1;

    /**
     * State after response Type3 message.
     */
    private static final int RESPONDED = 2;

    /**
     * The authenticator.
     */
    private final NTLMAuthenticator authenticator;

    /**
     * The attributes of this authentication context.
     */
    private final Map attributes = new HashMap();

    /**
     * The authenticated principal.
     */
    private Principal principal;

    /**
     * NTLM Authentication state.
     */
    private int state;

    /**
     * The domain used.
     */
    private NTLMDomain domain;

    /**
     * The generated challenge.
     */
    private byte[] challenge;


    /**
     * Creates a new authentication handler.
     *
     * @param authenticator the authenticator.
     */
    public NTLMAuthenticationHandler(NTLMAuthenticator authenticator) {
        this.authenticator = authenticator;
    }


    /**
     * Handles authentication steps. Sets the remote user in the request if
     * authentication has succeeded.
     *
     * @return true if the request has been handled through authentication.
     */
    public boolean handle(RequestImpl req, ResponseImpl res) {
        // look for Authorization header
        Message message = null;
        String value = req.getHeader("Authorization");
        // Headers without the exact, case-sensitive "NTLM " prefix leave message null and are
        // treated as absent.
        if (value != null && value.startsWith(NTLM_PREFIX)) {
            value = value.substring(NTLM_PREFIX.length());
            message = decodeMessage(value);
        }

        // A Type1 message restarts the handshake from any state. It releases the previous domain's
        // connection and drops any earlier principal.
        if (message instanceof Type1Message) {
            reset();
        }

        switch (state) {
            case NONE:
                // no authorization header present, just return
                if (message == null) {
                    // There is no header, so a principal from an earlier successful exchange is
                    // still applied below.
                    break;
                }
                if (message instanceof Type1Message) {
                    return handleChallenge(req, res, (Type1Message) message);
                }
                // unexpected message, ignore
                SEL.warn("Expected Type1 message, got: {}", message);
                break;

            case CHALLENGED:
                if (message == null) {
                    break;
                }
                if (message instanceof Type3Message) {
                    // Whether or not validation succeeds, the request then proceeds like any
                    // unchallenged one.
                    handleResponse((Type3Message) message);
                    break;
                }
                // unexpected message, ignore
                SEL.warn("Expected Type3 message, got: {}", message);
                break;

            // Once responded, the handler keeps its principal for later requests until a new Type1
            // message arrives.
            case RESPONDED:
                if (message != null) {
                    SEL.warn("Unexpected message: {}", message);
                }
                break;
        }

        // This runs on every request after a successful exchange, not only the one carrying the
        // Type3 message.
        if (principal != null) {
            req.setUserPrincipal(principal, "NTLM");
        }
        // True is returned only when a 401 challenge has been written and the caller must not
        // process the request further.
        return false;
    }


    /**
     * Resets this handler to a clean state.
     */
    public void reset() {
        principal = null;
        state = NONE;
        // The domain is released before it is dropped, so that its connection stored in the
        // attributes is closed.
        if (domain != null) {
            domain.release(this);
            domain = null;
        }
        challenge = null;
    }


    /**
     * Decodes a NTLM {@link Message}. This method first parses the header
     * if this is a Type1, Type2 or Type3 message and then decodes the message.
     * If parsing of the header or of the message fails, an error is logged and
     * {@link #decodeMessage(String)} returns null.
     *
     * @param encoded the encoded message.
     * @return the decoded message or null if it was not decoded.
     */
    private static Message decodeMessage(String encoded) {
        byte[] data = Base64.decode(encoded);
        SmbInput smbIn = new SmbInput(data);
        Header hdr = new Header();
        try {
            hdr.read(smbIn);
        } catch (SmbException e) {
            SEL.warn("Unable to parse message header: {}", e.getMessage());
            if (SEL.isDebugEnabled()) {
                SEL.debug("Stack trace: ", e);
            }
            return null;
        }

        Message message = null;
        switch (hdr.getType()) {
            case 1: message = new Type1Message(); break;
            case 2: message = new Type2Message(); break;
            // Type2 messages decode here but are then rejected by handle as unexpected in every
            // state.
            case 3: message = new Type3Message(true); break;
        }

        // unknown message type
        if (message == null) {
            SEL.warn("Unable to parse message: unknown type {}", hdr.getType());
            return null;
        }

        try {
            message.read(smbIn);
        } catch (SmbException e) {
            SEL.warn("Unable to parse message: {}", e.getMessage());
            if (SEL.isDebugEnabled()) {
                SEL.debug("Stack trace: ", e);
            }
            return null;
        }
        return message;
    }


    /**
     * Responds to a Type1 challenge message with a Type2 message.
     *
     * @param req the request.
     * @param res the response.
     * @param in the Type1 message.
     */
    private boolean handleChallenge(RequestImpl req, ResponseImpl res, Type1Message in) {
        // The domain named by the client wins. Without it, a NetBIOS lookup of the client is
        // tried, and if both fail the anonymous domain is used, which accepts any response.
        String name = in.getDomain();
        if (name == null) {
            try {
                name = authenticator.getDomain(req.getRemoteInetAddress());
            } catch (NBException e) {
                SEL.warn(
                    "Unable to determine domain of client {}: {}.",
                    req.getRemoteHost(),
                    e.getMessage());
            }
        }
        if (name == null) {
                // Both authenticator lookups block until domain discovery has finished.
                domain = authenticator.getAnonymousDomain();
                if (domain == null) {
                    SEL.warn("Unable to get anonymous domain.");
                    return false;
                }
        } else {
            domain = authenticator.getDomain(name);
            if (domain == null) {
                SEL.warn("Unable to find domain {}.", name);
                return false;
            }
        }
        
        SmbOutput smbOut = new SmbOutput();

        // create challenge
        try {
            Type2Message out = domain.challenge(this, in);
            // The challenge is kept for the principal built in handleResponse.
            challenge = out.getChallenge();
            out.write(smbOut);
        } catch (SmbException e) {
            SEL.warn("Unable to get challenge from domain: {}", e.getMessage());
            if (SEL.isDebugEnabled()) {
                SEL.debug("Stack trace: ", e);
            }
            return false;
        }

        // encode challenge
        String encoded = Base64.encode(smbOut.toByteArray());

        // return challenge and status = 401
        res.setHeader("WWW-Authenticate", NTLM_PREFIX + encoded);
        res.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
        // The state only advances after the 401 is set up. On any earlier failure it stays NONE
        // and the request continues unauthenticated.
        state = CHALLENGED;
        return true;
    }


    /**
     * Validates the response and creates the NTLMPrincipal.
     *
     * @param in the Type3 response message.
     */
    private void handleResponse(Type3Message in) {
        // The principal is built before validation and cleared only if validate throws. With the
        // anonymous domain, any response therefore yields a principal.
        principal = new NTLMPrincipal(
            in.getUserName(),
            in.getWorkstation(),
            domain.getName(),
            challenge,
            in.getNtlmResponse());

        // verify against domain
        try {
            domain.validate(this, in);
        } catch (SmbException e) {
            SEL.warn("Unable to validate response: {}", e.getMessage());
            if (SEL.isDebugEnabled()) {
                SEL.debug("Stack trace: ", e);
            }
            principal = null;
        }

        // The state is RESPONDED even after a failed validation, so no retry happens until the
        // client sends a new Type1 message.
        state = RESPONDED;
    }


    /**
     * {@inheritDoc}
     */
    public Object getAttribute(String name) {
        return attributes.get(name);
    }


    /**
     * {@inheritDoc}
     */
    public void setAttribute(String name, Object value) {
        attributes.put(name, value);
    }

}
