package com.day.j2ee.config;

/**
 * The deny element of an access constraint.
 */
public class Deny extends HttpFilter {

    public boolean isAllowed() {
        return false;
    }
}
