/* Stand-in for the CQ WCM API (com.day.cq.wcm.api) of Day Software, which no registry serves:
   the members of a CQ page manager that GeoProduct (005_product) calls. */
package com.day.cq.wcm.api;

import org.apache.sling.api.resource.Resource;

public interface PageManager {

    /** The page that is the resource or holds it, nearest first, or null if none does. */
    Page getContainingPage(Resource resource);
}
