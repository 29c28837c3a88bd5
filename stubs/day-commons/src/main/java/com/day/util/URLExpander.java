/* Stand-in for the com.day.util library of Day Software, which no registry serves:
   the default HandleExpander of XmlIncludeStream (004_xml). */
package com.day.util;

/**
 * Expands a name to the single handle it names, i.e. the URL or path itself.
 */
public class URLExpander implements HandleExpander {

    public String[] expand(String name) {
        return new String[] { name };
    }
}
