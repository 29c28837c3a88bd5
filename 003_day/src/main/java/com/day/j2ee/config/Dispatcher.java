package com.day.j2ee.config;

import java.util.HashMap;
import java.util.LinkedHashSet;

/**
 * The dispatcher element of a filter-mapping: the kind of call a filter
 * is applied to.
 */
public final class Dispatcher {

    private static final HashMap DISPATCHERS = new HashMap();

    public static final Dispatcher REQUEST = new Dispatcher("REQUEST");
    public static final Dispatcher FORWARD = new Dispatcher("FORWARD");
    public static final Dispatcher INCLUDE = new Dispatcher("INCLUDE");
    public static final Dispatcher ERROR = new Dispatcher("ERROR");

    /** The name as used in web.xml. */
    private final String name;

    private Dispatcher(String name) {
        this.name = name;
        DISPATCHERS.put(name, this);
    }

    /**
     * Returns the dispatcher of the given name.
     * @throws ConfigException if there is no such dispatcher
     */
    public static Dispatcher valueOf(String name) throws ConfigException {
        Dispatcher dispatcher = (Dispatcher) DISPATCHERS.get(name);
        if (dispatcher == null) {
            throw new ConfigException("Unknown dispatcher: " + name);
        }
        return dispatcher;
    }

    public String toString() {
        return name;
    }

    /**
     * A set of dispatchers.
     */
    public static class Set extends LinkedHashSet {
    }
}
