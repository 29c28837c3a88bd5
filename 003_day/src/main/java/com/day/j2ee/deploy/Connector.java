package com.day.j2ee.deploy;

/**
 * Controls a deployed connector (JCA resource adapter).
 */
public interface Connector {


    /**
     * Returns the connector label: the display name of its resource
     * adapter or its JNDI name.
     *
     * @return label.
     */
    String getLabel();


    /**
     * Returns the JNDI name its connection factory is bound under.
     *
     * @return JNDI name.
     */
    String getJndiName();


    /**
     * Starts the connector and binds its connection factory.
     */
    void start();


    /**
     * Stops the connector and unbinds its connection factory.
     */
    void stop();


    /**
     * Returns true if this connector is started.
     *
     * @return true if started, false otherwise.
     */
    boolean isStarted();


    /**
     * Undeploys the connector.
     *
     * @throws DeployException if undeploy failed.
     */
    void undeploy() throws DeployException;
}
