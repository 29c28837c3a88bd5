package com.day.j2ee.config;

/**
 * The allow element of an access constraint.
 */
public class Allow extends HttpFilter {

    public boolean isAllowed() {
        return true;
    }
}
