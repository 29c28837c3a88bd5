/*
 * Extends the servlet Cookie with an httpOnly flag, false until set, that is stored and read only
 * through its own accessors.
 */
package com.day.j2ee.servletengine;

import javax.servlet.http.Cookie;

public class Cookie3 extends Cookie {

    private boolean httpOnly;

    public Cookie3(String name, String value) {
        super(name, value);
    }

    public boolean getHttpOnly() {
        return httpOnly;
    }

    public void setHttpOnly(boolean httpOnly) {
        this.httpOnly = httpOnly;
    }

}
