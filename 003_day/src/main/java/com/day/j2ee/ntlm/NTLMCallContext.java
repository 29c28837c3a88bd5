package com.day.j2ee.ntlm;

/**
 * The context of one NTLM authentication (one client connection). Domains
 * keep their per-authentication state in its attributes between the challenge
 * and the validation of the response.
 */
public interface NTLMCallContext {

    /**
     * Returns the attribute stored under {@code name}.
     *
     * @param name the attribute name.
     * @return the attribute value or null if none is set.
     */
    Object getAttribute(String name);

    /**
     * Stores an attribute in this context.
     *
     * @param name the attribute name.
     * @param value the attribute value.
     */
    void setAttribute(String name, Object value);
}
