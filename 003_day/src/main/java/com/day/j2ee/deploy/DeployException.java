package com.day.j2ee.deploy;

/**
 * Deploying, starting or undeploying a web application or connector failed.
 */
public class DeployException extends Exception {

    /** serialVersionUID */
    private static final long serialVersionUID = -2385473106251840211L;

    /**
     * Creates a new DeployException with the specified message.
     *
     * @param msg the message
     */
    public DeployException(String msg) {
        super(msg);
    }

    /**
     * Creates a new DeployException with the specified message and cause.
     *
     * @param msg the message
     * @param cause the throwable which caused the failure
     */
    public DeployException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
