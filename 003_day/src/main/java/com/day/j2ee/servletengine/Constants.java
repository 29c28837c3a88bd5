package com.day.j2ee.servletengine;

/**
 * The <code>Constants</code> interface is implemented by the classes of the
 * servlet engine and its helpers (ntlm, portal). It currently defines no
 * values: every class keeps its own constants.
 */
public interface Constants {
}
