package com.day.j2ee.config;

import java.io.File;
import java.io.IOException;

import org.jdom.Document;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

/**
 * Reads the META-INF/ra.xml deployment descriptor of a resource adapter.
 */
public class ResourceAdapterXmlReader {

    private final ResourceAdapterXml raXml;

    /**
     * creates a new reader with an empty <code>ResourceAdapterXml</code>.
     */
    public ResourceAdapterXmlReader() {
        raXml = new ResourceAdapterXml();
    }

    private Document createDocument(File file) throws JDOMException, IOException {
        // setup builder: no grammar of ra.xml is at hand, so do not validate
        // and do not fetch an external DTD
        SAXBuilder builder = new SAXBuilder();
        builder.setValidation(false);
        builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        builder.setFeature("http://xml.org/sax/features/external-general-entities", false);

        // build document
        return builder.build(file);
    }

    public void read(File xmlFile) throws IOException, ConfigException {
        if (!xmlFile.exists()) {
            throw new IOException("resource adapter descriptor not found: "
                    + xmlFile.getPath());
        } else if (!xmlFile.canRead()) {
            throw new IOException("unable to read resource adapter descriptor: "
                    + xmlFile.getPath());
        }

        try {
            Document doc = createDocument(xmlFile);
            raXml.read(doc.getRootElement());
        } catch (JDOMException e) {
            // map JDOM exception to ConfigException
            throw new ConfigException(e.getMessage(), e);
        }
    }

    public ResourceAdapterXml getRaXml() {
        return raXml;
    }
}
