/* Stand-in for the CQ WCM API (com.day.cq.wcm.api.designer) of Day Software, which no registry serves:
   the members of a CQ design style that GeoProduct (005_product) calls. */
package com.day.cq.wcm.api.designer;

/**
 * The design properties of a component, read as a ValueMap is.
 */
public interface Style {

    <T> T get(String name, Class<T> type);

    <T> T get(String name, T defaultValue);
}
