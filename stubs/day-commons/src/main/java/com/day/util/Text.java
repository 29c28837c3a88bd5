/* Stand-in for the com.day.util library of Day Software, which no registry serves:
   what the CQSE servlet engine (003_day) calls. */
package com.day.util;

import java.util.ArrayList;
import java.util.LinkedList;

/**
 * String helpers.
 */
public class Text {

    /**
     * Splits a string at each occurrence of a character, leaving out empty parts.
     */
    public static String[] split(String str, char ch) {
        ArrayList parts = new ArrayList();
        int start = 0;
        while (start <= str.length()) {
            int end = str.indexOf(ch, start);
            if (end < 0) {
                end = str.length();
            }
            if (end > start) {
                parts.add(str.substring(start, end));
            }
            start = end + 1;
        }
        return (String[]) parts.toArray(new String[parts.size()]);
    }

    /**
     * Returns the absolute path of <code>path</code>: an absolute one as is,
     * a relative one against the folder of <code>parent</code>; "." and ".."
     * segments are resolved. A query string after '?' is kept as is.
     */
    public static String fullPath(String parent, String path) {
        String query = "";
        int q = path.indexOf('?');
        if (q >= 0) {
            query = path.substring(q);
            path = path.substring(0, q);
        }
        if (!path.startsWith("/")) {
            path = parent.substring(0, parent.lastIndexOf('/') + 1) + path;
        }
        LinkedList segments = new LinkedList();
        String[] names = split(path, '/');
        for (int i = 0; i < names.length; i++) {
            if (names[i].equals("..")) {
                if (!segments.isEmpty()) {
                    segments.removeLast();
                }
            } else if (!names[i].equals(".")) {
                segments.add(names[i]);
            }
        }
        StringBuffer full = new StringBuffer();
        for (int i = 0; i < segments.size(); i++) {
            full.append('/').append(segments.get(i));
        }
        if (full.length() == 0 || path.endsWith("/")) {
            full.append('/');
        }
        return full.append(query).toString();
    }
}
