/*
 * Turns a server.xml file or stream into a ServerXml object. Each public parse call makes a new
 * reader, has SAXBuilder build a validated JDOM document with that reader as entity resolver, and
 * hands the root element to ServerXml.read. The DTD whose public ID equals ServerXml.PUBLIC_ID is
 * served from a classpath resource, so validation can find it without fetching the system ID.
 * Parser failures come back as ConfigException, while I/O problems pass through as IOException.
 */
package com.day.j2ee.config;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.jdom.Document;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Reads a server.xml configuration
 *
 */
public class ServerXmlReader implements EntityResolver {

    /** The resource path where the server.xml dtd file is located */
    private static final String RESOURCE_NAME = "/resources/dtd/server_3_0.dtd";

    /**
     * Protected, so instances come only from the static parse methods or subclasses. A reader
     * holds no state between calls.
     */
    protected ServerXmlReader() {
    }

    private Document createDocument(File file) throws JDOMException, IOException {
        SAXBuilder builder = new SAXBuilder();
        builder.setEntityResolver(this);
        builder.setValidation(true);
        // external general entities are never needed in a server.xml
        builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        return builder.build(file);
    }

    private Document createDocument(InputStream in) throws JDOMException, IOException {
        SAXBuilder builder = new SAXBuilder();
        builder.setEntityResolver(this);
        builder.setValidation(true);
        // external general entities are never needed in a server.xml
        builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        return builder.build(in);
    }

    protected ServerXml read(Document doc) throws ConfigException {
        ServerXml config = new ServerXml();
        config.read(doc.getRootElement());
        return config;
    }

    public static ServerXml parse(File xmlFile) throws IOException, ConfigException {
        // Checked before parsing so that a missing or unreadable file is reported with its path
        // rather than as a parser error.
        if (!xmlFile.exists()) {
            throw new FileNotFoundException(xmlFile.getPath());
        }
        if (!xmlFile.canRead()) {
            throw new IOException("unable to read: " + xmlFile.getPath());
        }
        try {
            ServerXmlReader xmlReader = new ServerXmlReader();
            Document doc = xmlReader.createDocument(xmlFile);
            return xmlReader.read(doc);
        } catch (JDOMException e) {
            throw new ConfigException(e.getMessage(), e);
        }
    }

    public static ServerXml parse(InputStream in) throws ConfigException, IOException {
        try {
            ServerXmlReader xmlReader = new ServerXmlReader();
            Document doc = xmlReader.createDocument(in);
            return xmlReader.read(doc);
        } catch (JDOMException e) {
            throw new ConfigException(e.getMessage(), e);
        }
    }

    public InputSource resolveEntity(String publicId, String systemId) throws SAXException, IOException {
        InputStream in = null;
        if (ServerXml.PUBLIC_ID.equals(publicId)) {
            in = this.getClass().getResourceAsStream(RESOURCE_NAME);
        }
        // A null return, for any other public ID or when the resource is absent from the
        // classpath, lets the parser resolve the system ID itself, as SAX defines.
        if (in != null) {
            return new InputSource(in);
        }
        return null;
    }
}
