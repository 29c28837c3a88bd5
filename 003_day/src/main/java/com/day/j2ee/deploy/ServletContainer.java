package com.day.j2ee.deploy;

import java.io.File;

/**
 * Deploys web applications and connectors into a servlet container.
 */
public interface ServletContainer {


    /**
     * Deploys a WAR file under the given context path, replacing an
     * application deployed there, and starts it. The file is moved into
     * the server's webapps directory and added to the configuration.
     *
     * @param contextPath the context path, e.g. <code>/app</code>.
     * @param war the WAR file.
     * @return the new web application.
     * @throws DeployException if the deployment failed.
     */
    WebApplication deploy(String contextPath, File war) throws DeployException;


    /**
     * Returns the web application deployed under the given context path.
     *
     * @param contextPath the context path.
     * @return the web application.
     * @throws NoSuchApplicationException if there is none.
     */
    WebApplication getApplication(String contextPath)
            throws NoSuchApplicationException;


    /**
     * Returns all web applications, ordered by context path.
     *
     * @return the web applications.
     */
    WebApplication[] getApplications();


    /**
     * Deploys a resource adapter archive under the given JNDI name,
     * replacing a connector deployed there, and starts it.
     *
     * @param jndiName the JNDI name of the connection factory.
     * @param rar the RAR file.
     * @return the new connector.
     * @throws DeployException if the deployment failed.
     */
    Connector deployConnector(String jndiName, File rar) throws DeployException;


    /**
     * Returns the connector deployed under the given JNDI name.
     *
     * @param jndiName the JNDI name.
     * @return the connector.
     * @throws NoSuchConnectorException if there is none.
     */
    Connector getConnector(String jndiName) throws NoSuchConnectorException;


    /**
     * Returns all connectors, ordered by JNDI name.
     *
     * @return the connectors.
     */
    Connector[] getConnectors();
}
