/*
 * Checks how AccessConstraint decides from its allow and deny rules, which are parsed from XML
 * fragments wrapped in an access-constraint root element.
 */
package com.day.j2ee.config;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;

import org.jdom.input.SAXBuilder;
import org.junit.Test;

public class AccessConstraintTest {

    private static AccessConstraint read(String rules) throws Exception {
        AccessConstraint constraint = new AccessConstraint();
        constraint.read(new SAXBuilder().build(new StringReader(
                "<access-constraint>" + rules + "</access-constraint>")).getRootElement());
        return constraint;
    }

    @Test
    public void firstMatchingRuleDecides() throws Exception {
        AccessConstraint c = read("<deny><ip-address>192.168.1.*</ip-address><http-method>POST</http-method></deny>"
                + "<allow><ip-address>192.168.*.*</ip-address></allow>");
        assertTrue(c.isOperationAllowed("192.168.2.7", "POST"));
        assertTrue(c.isOperationAllowed("192.168.1.7", "GET"));
        assertFalse(c.isOperationAllowed("192.168.1.7", "POST"));
        // allow rules present: what none matches is denied
        assertFalse(c.isOperationAllowed("10.0.0.1", "GET"));
        // Three parts do not match the four-part pattern 192.168.*.*.
        assertFalse(c.isOperationAllowed("192.168.1", "GET"));
    }

    @Test
    public void onlyDenyRulesAllowTheRest() throws Exception {
        // Each deny rule names one criterion, and the other criterion matches any value.
        AccessConstraint c = read("<deny><http-method>DELETE</http-method></deny>"
                + "<deny><ip-address>10.0.0.1</ip-address></deny>");
        assertFalse(c.isOperationAllowed("127.0.0.1", "DELETE"));
        assertFalse(c.isOperationAllowed("10.0.0.1", "GET"));
        assertTrue(c.isOperationAllowed("10.0.0.2", "GET"));
    }
}
