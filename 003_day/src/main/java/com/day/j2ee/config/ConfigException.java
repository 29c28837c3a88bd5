package com.day.j2ee.config;

/**
 * Thrown when a configuration file cannot be parsed or holds an invalid value.
 */
public class ConfigException extends Exception {

    public ConfigException(String message) {
        super(message);
    }

    public ConfigException(String message, Throwable cause) {
        super(message, cause);
    }
}
