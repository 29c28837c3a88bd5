package com.day.j2ee.deploy;

/**
 * No connector is deployed under the given JNDI name.
 */
public class NoSuchConnectorException extends DeployException {

    /** serialVersionUID */
    private static final long serialVersionUID = -6050836218765436712L;

    /**
     * Creates a new NoSuchConnectorException with the specified message.
     *
     * @param msg the message
     */
    public NoSuchConnectorException(String msg) {
        super(msg);
    }
}
