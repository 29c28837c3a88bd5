/* Stand-in for the CQ WCM API (com.day.cq.wcm.api.designer) of Day Software, which no registry serves:
   the members of a CQ designer that GeoProduct (005_product) calls. */
package com.day.cq.wcm.api.designer;

import org.apache.sling.api.resource.Resource;

public interface Designer {

    /** The design style of the resource, or null if its design has none. */
    Style getStyle(Resource resource);
}
