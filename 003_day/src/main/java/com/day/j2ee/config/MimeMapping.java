package com.day.j2ee.config;

import org.jdom.Element;

/**
 * JavaBeans implementation of the mime-mapping element of an application's
 * web.xml file.
 */
public class MimeMapping extends DefaultSerializable {

    /** The extension element. */
    private static final String ELEMENT_EXTENSION = "extension";
    /** The mime-type element. */
    private static final String ELEMENT_MIME_TYPE = "mime-type";

    /** The file name extension. */
    private String extension;
    /** The MIME type. */
    private String mimeType;

    public void read(Element element) {
        extension = getStringValue(element, ELEMENT_EXTENSION);
        mimeType = getStringValue(element, ELEMENT_MIME_TYPE);
    }

    public void write(Element element) {
        setValue(element, ELEMENT_EXTENSION, extension);
        setValue(element, ELEMENT_MIME_TYPE, mimeType);
    }

    public String getExtension() {
        return extension;
    }

    public String getMimeType() {
        return mimeType;
    }
}
