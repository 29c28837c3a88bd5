package com.day.j2ee.deploy;

/**
 * Web application startup failed.
 */
public class StartupFailedException extends DeployException {

    /** serialVersionUID */
    private static final long serialVersionUID = 7628121056859243176L;

    /**
     * Throwable which caused this exception.
     */
    private Throwable rootException;


    /**
     * Creates a new StartupFailedException with the specified message.
     *
     * @param msg the message describing why the startup failed.
     */
    public StartupFailedException(String msg) {
        super(msg);
    }


    /**
     * Creates a new StartupFailedException with the specified message and
     * root exception.
     *
     * @param msg the message describing why the startup failed.
     * @param t the throwable which caused the failure.
     */
    public StartupFailedException(String msg, Throwable t) {
        // The throwable is kept only in this field, which is what getRootException returns. It
        // stays null when the one-argument constructor is used.
        super(msg);
        rootException = t;
    }


    /**
     * Returns the root exception causing the startup to fail or
     * null if no root exception exists.
     *
     * @return root exception causing startup to fail.
     */
    public Throwable getRootException() {
        return this.rootException;
    }

}
