package com.day.j2ee.portal;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * The portlets declared in a <code>portlet.xml</code> deployment descriptor.
 */
public class PortletXml {

    /** The portlets by portlet name, in the order of the descriptor */
    private final Map portlets = new LinkedHashMap();

    private PortletXml() {
    }

    /**
     * Reads a <code>portlet.xml</code>.
     *
     * @param source the descriptor
     * @return the portlets it declares
     */
    public static PortletXml load(InputSource source)
            throws ParserConfigurationException, SAXException, IOException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Element root = factory.newDocumentBuilder().parse(source).getDocumentElement();

        PortletXml portletXml = new PortletXml();
        NodeList list = root.getElementsByTagNameNS("*", "portlet");
        for (int i = 0; i < list.getLength(); i++) {
            Element portlet = (Element) list.item(i);
            String name = getText(portlet, "portlet-name");
            portletXml.portlets.put(name, new Portlet(name, getText(portlet, "portlet-class")));
        }
        return portletXml;
    }

    private static String getText(Element element, String name) {
        NodeList list = element.getElementsByTagNameNS("*", name);
        return list.getLength() == 0 ? null : list.item(0).getTextContent().trim();
    }

    /**
     * Returns the portlets, keyed by portlet name.
     */
    public Map getPortlets() {
        return portlets;
    }

    /**
     * Returns the portlet of the given name, or <code>null</code>.
     */
    public Portlet getPortlet(String name) {
        return (Portlet) portlets.get(name);
    }
}
