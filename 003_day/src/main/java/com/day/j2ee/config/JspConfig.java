package com.day.j2ee.config;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;
import org.jdom.Namespace;

/**
 * JavaBeans implementation of CRXE's jsp-config element of the application's
 * web.xml file.
 */
public class JspConfig extends DefaultSerializable {

    /** The tag library element. */
    private static final String ELEMENT_TAGLIB = "taglib";

    /** The list of tag lib elements. */
    private List tagLibs = new ArrayList();

    public void read(Element element) {
        Namespace ns = element.getNamespace();
        // Only taglib children in the element's own namespace are read, appended to the existing
        // list.
        Iterator iter = element.getChildren(ELEMENT_TAGLIB, ns).iterator();
        while (iter.hasNext()) {
            TagLib tagLib = new TagLib();
            tagLib.read((Element)iter.next());
            tagLibs.add(tagLib);
        }
    }

    /**
     * Tag libraries are written in list order, including those added through addTagLib.
     */
    public void write(Element element) {
        Iterator iter = tagLibs.iterator();
        while (iter.hasNext()) {
            TagLib tagLib = (TagLib)iter.next();
            setValue(element, ELEMENT_TAGLIB, tagLib);
        }
    }

    public void addTagLib(TagLib tagLib) {
        tagLibs.add(tagLib);
    }
}
