/* Stand-in for the com.day.util library of Day Software, which no registry serves:
   what the CQSE servlet engine (003_day) calls (a new random id, e.g. for a session). */
package com.day.util;

public class UUID {

    private final String id = java.util.UUID.randomUUID().toString();

    public String toString() {
        return id;
    }
}
