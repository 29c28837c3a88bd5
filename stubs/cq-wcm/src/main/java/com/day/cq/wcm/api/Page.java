/* Stand-in for the CQ WCM API (com.day.cq.wcm.api) of Day Software, which no registry serves:
   the members of a CQ page that GeoProduct (005_product) calls. */
package com.day.cq.wcm.api;

import org.apache.sling.api.resource.ValueMap;

/**
 * A page: a cq:Page resource whose properties are those of its jcr:content child.
 */
public interface Page {

    ValueMap getProperties();

    /** The page's jcr:title, or null. */
    String getTitle();

    /** The page above this one (or this one) whose path has level + 1 names, or null if there is none. */
    Page getAbsoluteParent(int level);
}
