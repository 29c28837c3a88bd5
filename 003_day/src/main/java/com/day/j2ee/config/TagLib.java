/*
 * Pairs a tag library URI with its location, read from and written as taglib-uri then
 * taglib-location children.
 */
package com.day.j2ee.config;

import org.jdom.Element;

/**
 * tag library mapping descriptor.
 *
 */
public class TagLib extends DefaultSerializable {

    /** Element name: taglib-uri */
    private static final String ELEMENT_TAGLIB_URI = "taglib-uri";
    /** Element name: taglib-location */
    private static final String ELEMENT_TAGLIB_LOCATION = "taglib-location";

    /** the uri of the tag lib */
    private String uri;

    /** the location of the tag lib */
    private String location;


    /**
     * Takes location before uri, the reverse of the element order, so arguments are easy to swap.
     */
    public TagLib(String location, String uri) {
        this.location = location;
        this.uri = uri;
    }

    /**
     * Protected, for instances that read fills in afterwards.
     */
    protected TagLib() {
    }

    /**
     * Overwrites both fields, whatever the constructor set.
     */
    public void read(Element element) {
        uri = getStringValue(element, ELEMENT_TAGLIB_URI);
        location = getStringValue(element, ELEMENT_TAGLIB_LOCATION);
    }

    public void write(Element element) {
        setValue(element, ELEMENT_TAGLIB_URI, uri);
        setValue(element, ELEMENT_TAGLIB_LOCATION, location);
    }

    public String getURI() {
        return uri;
    }

    public void setURI(String uri) {
        this.uri = uri;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }
}
