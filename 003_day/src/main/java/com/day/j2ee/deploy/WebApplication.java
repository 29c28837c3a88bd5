package com.day.j2ee.deploy;

/**
 * Controls an internal web application.
 */
public interface WebApplication {


    /**
     * Returns the web application label.
     *
     * @return label.
     */
    String getLabel();


    /**
     * Returns the servlet context.
     */
    String getContext();


    /**
     * Starts the web application.
     *
     * @throws StartupFailedException web application start failed.
     */
    void start() throws StartupFailedException;


    /**
     * Stops the web application.
     */
    void stop();


    /**
     * Returns true if this web application is started.
     *
     * @return true if started, false otherwise.
     */
    boolean isStarted();


    /**
     * Returns true if this is an internal web app, false
     * otherwise.
     *
     * @return true if internal.
     */
    boolean isInternal();


    /**
     * Sets whether the web application runs on startup. With runOnStartup
     * being one of:
     * <ul>
     *   <li>true</li>
     *   <li>false</li>
     *   <li>null (leave untouched)</li>
     * </ul>
     *
     * @param runOnStartup the run on startup setting.
     */
    void setRunOnStartup(String runOnStartup);


    /**
     * Saves the current configuration.
     */
    void saveConfig();


    /**
     * Undeploys a web application.
     *
     * @throws DeployException if undeploy failed.
     */
    void undeploy() throws DeployException;
}
