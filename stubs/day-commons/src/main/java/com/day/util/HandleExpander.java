/* Stand-in for the com.day.util library of Day Software, which no registry serves:
   what XmlIncludeStream (004_xml) calls. */
package com.day.util;

/**
 * Turns a name, e.g. the one inside an include instruction, into the handles it stands for.
 */
public interface HandleExpander {

    String[] expand(String name);
}
