package com.day.j2ee.deploy;

/**
 * No web application is deployed under the given context path.
 */
public class NoSuchApplicationException extends DeployException {

    /** serialVersionUID */
    private static final long serialVersionUID = 4915201779315386504L;

    /**
     * Creates a new NoSuchApplicationException with the specified message.
     *
     * @param msg the message
     */
    public NoSuchApplicationException(String msg) {
        super(msg);
    }
}
