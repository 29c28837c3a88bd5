package com.day.j2ee.servletengine;

import java.util.HashMap;
import java.util.Map;

/**
 * The <code>PathMap</code> maps paths to objects by longest path prefix:
 * an entry inserted under <code>/a/b</code> matches the path <code>/a/b</code>
 * and every path below it (<code>/a/b/...</code>), but not <code>/a/bc</code>.
 * The entry <code>""</code> matches every path; the entry <code>/</code> is
 * the default, matching every path no other entry matches.
 */
class PathMap {

    private final Map entries = new HashMap();

    public synchronized void insert(String path, Object value) {
        entries.put(path, value);
    }

    public synchronized void delete(String path) {
        entries.remove(path);
    }

    /**
     * Returns the object whose path is the longest prefix of the given path,
     * or <code>null</code> if none matches.
     */
    public synchronized Object map(String path) {
        String p = path;
        while (true) {
            Object value = entries.get(p);
            if (value != null) {
                return value;
            }
            int slash = p.lastIndexOf('/');
            if (slash < 0) {
                break;
            }
            p = p.substring(0, slash);
        }
        return entries.get("/");
    }

    /**
     * Maps the part of the URL path not yet mapped.
     */
    public Object map(URLPath urlPath) {
        return map(urlPath.getRemaining());
    }
}
