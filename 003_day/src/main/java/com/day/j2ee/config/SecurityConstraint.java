/*
 * Reads and writes one security-constraint element of web.xml through the value helpers of
 * DefaultSerializable. read collects each web-resource-collection child in document order, the
 * first auth-constraint, and the transport guarantee from inside a user-data-constraint wrapper;
 * write emits them back in that same order. read appends to the collection list rather than
 * replacing it.
 */
package com.day.j2ee.config;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;
import org.jdom.Namespace;

/**
 * JavaBeans implementation of the security-constraint element of an
 * application's web.xml file.
 */
public class SecurityConstraint extends DefaultSerializable {

    /** The display-name element. */
    private static final String ELEMENT_DISPLAY_NAME = "display-name";
    /** The web-resource-collection element. */
    private static final String ELEMENT_WEB_RESOURCE_COLLECTION = "web-resource-collection";
    /** The auth-constraint element. */
    private static final String ELEMENT_AUTH_CONSTRAINT = "auth-constraint";
    /** The user-data-constraint element. */
    private static final String ELEMENT_USER_DATA_CONSTRAINT = "user-data-constraint";
    /** The transport-guarantee element of the user-data-constraint. */
    private static final String ELEMENT_TRANSPORT_GUARANTEE = "transport-guarantee";

    /** The display name. */
    private String displayName;
    /** The list of web resource collections. */
    private List webResourceCollections = new ArrayList();
    /** The auth constraint. */
    private AuthConstraint authConstraint;
    /** NONE, INTEGRAL or CONFIDENTIAL. */
    private String transportGuarantee;

    public void read(Element element) {
        Namespace ns = element.getNamespace();
        displayName = getStringValue(element, ELEMENT_DISPLAY_NAME);
        // Children are matched in the element's own namespace, so collections of a namespaced
        // web.xml are found.
        Iterator iter = element.getChildren(ELEMENT_WEB_RESOURCE_COLLECTION, ns).iterator();
        while (iter.hasNext()) {
            WebResourceCollection collection = new WebResourceCollection();
            collection.read((Element) iter.next());
            webResourceCollections.add(collection);
        }
        // getChild returns the first match only, so further auth-constraint elements are ignored.
        Element child = element.getChild(ELEMENT_AUTH_CONSTRAINT, ns);
        if (child != null) {
            authConstraint = new AuthConstraint();
            authConstraint.read(child);
        }
        child = element.getChild(ELEMENT_USER_DATA_CONSTRAINT, ns);
        // The guarantee sits one level down; without a user-data-constraint element it stays null.
        if (child != null) {
            transportGuarantee = getStringValue(child, ELEMENT_TRANSPORT_GUARANTEE);
        }
    }

    public void write(Element element) {
        setValue(element, ELEMENT_DISPLAY_NAME, displayName);
        Iterator iter = webResourceCollections.iterator();
        while (iter.hasNext()) {
            // Writes one web-resource-collection element per list entry, in list order.
            setValue(element, ELEMENT_WEB_RESOURCE_COLLECTION, (WebResourceCollection) iter.next());
        }
        setValue(element, ELEMENT_AUTH_CONSTRAINT, authConstraint);
        // The wrapper, in the parent's namespace, is written only when a guarantee is set, so a
        // constraint read without one is written back without an empty user-data-constraint.
        if (transportGuarantee != null) {
            Element child = new Element(ELEMENT_USER_DATA_CONSTRAINT, element.getNamespace());
            setValue(child, ELEMENT_TRANSPORT_GUARANTEE, transportGuarantee);
            element.addContent(child);
        }
    }

    public String getDisplayName() {
        return displayName;
    }

    public List getWebResourceCollections() {
        // Returns the live list, so changes made through it show up in the next write.
        return webResourceCollections;
    }

    public AuthConstraint getAuthConstraint() {
        return authConstraint;
    }

    public String getTransportGuarantee() {
        return transportGuarantee;
    }
}
