package com.day.j2ee.config;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;
import org.jdom.Namespace;

/**
 * Encapsulates the META-INF/ra.xml deployment descriptor of a JCA 1.5
 * resource adapter (connector), as far as the servlet engine uses it: the
 * managed connection factory of its outbound connection definition and
 * that factory's config properties.
 */
public class ResourceAdapterXml {

    private static final String ELEMENT_DISPLAY_NAME = "display-name";
    private static final String ELEMENT_RESOURCEADAPTER = "resourceadapter";

    /** The display name of the connector. */
    private String displayName;
    /** The resourceadapter element. */
    private ResourceAdapter resourceAdapter;

    void read(Element element) throws ConfigException {
        Namespace ns = element.getNamespace();
        displayName = element.getChildTextTrim(ELEMENT_DISPLAY_NAME, ns);
        Element child = element.getChild(ELEMENT_RESOURCEADAPTER, ns);
        if (child != null) {
            resourceAdapter = new ResourceAdapter();
            resourceAdapter.read(child);
        }
    }

    public String getDisplayName() {
        return displayName;
    }

    public ResourceAdapter getResourceAdapter() {
        return resourceAdapter;
    }

    /**
     * The resourceadapter element of ra.xml.
     */
    public static class ResourceAdapter {

        private static final String ELEMENT_OUTBOUND = "outbound-resourceadapter";
        private static final String ELEMENT_CONNECTION_DEFINITION = "connection-definition";
        private static final String ELEMENT_MCF_CLASS = "managedconnectionfactory-class";
        private static final String ELEMENT_CONFIG_PROPERTY = "config-property";

        /** The managed connection factory class name. */
        private String mcfClass;
        /** The config properties of the managed connection factory. */
        private List configProperties = new ArrayList();

        void read(Element element) throws ConfigException {
            Namespace ns = element.getNamespace();
            Element outbound = element.getChild(ELEMENT_OUTBOUND, ns);
            Element definition = outbound == null
                    ? null : outbound.getChild(ELEMENT_CONNECTION_DEFINITION, ns);
            if (definition == null) {
                return;
            }
            mcfClass = definition.getChildTextTrim(ELEMENT_MCF_CLASS, ns);
            Iterator iter = definition.getChildren(ELEMENT_CONFIG_PROPERTY, ns).iterator();
            while (iter.hasNext()) {
                ConfigProperty property = new ConfigProperty();
                property.read((Element) iter.next());
                configProperties.add(property);
            }
        }

        public String getMcfClass() {
            return mcfClass;
        }

        public List getConfigProperties() {
            return configProperties;
        }
    }
}
