/*
 * Serialises a WebXml model to a pretty-printed UTF-8 file. The static write builds a root element
 * and doctype matching the model's version, lets the model fill in its children, then streams the
 * document to disk. Versions 2.2 and 2.3 get a DOCTYPE and no namespace. Versions 2.4 and 2.5 get
 * a namespaced root with schema attributes and no DOCTYPE.
 */
package com.day.j2ee.config;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

import org.jdom.DocType;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Namespace;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

public class WebXmlWriter {

    private static final String UTF8_ENCODING = "UTF-8";
    private static final String J2EE_NS_URI = "http://java.sun.com/xml/ns/j2ee";
    private static final String J2EE_SCHEMA_LOCATION =
            J2EE_NS_URI + " " + J2EE_NS_URI + "/web-app_2_4.xsd";
    private static final String JAVAEE_NS_URI = "http://java.sun.com/xml/ns/javaee";
    private static final String JAVAEE_SCHEMA_LOCATION =
            JAVAEE_NS_URI + " " + JAVAEE_NS_URI + "/web-app_2_5.xsd";
    private static final String XSI_NS_PREFIX = "xsi";
    private static final String XSI_NS_URI = "http://www.w3.org/2001/XMLSchema-instance";
    
    /**
     * Private so the class is used only through the static write.
     */
    private WebXmlWriter() {
    }

    private Document createDocument(WebXml webXml) {
        // build element model
        Element root = createRoot(webXml.getVersion());
        // The root must already carry the namespace and attributes for the version before the
        // model adds its children.
        webXml.write(root);

        // create and return document
        Document doc = new Document();
        doc.setDocType(createDocType(webXml.getVersion()));
        doc.setRootElement(root);
        return doc;
    }
    
    private static Element createRoot(WebXml.Version v) {
        // A null or 2.2/2.3 version gets a plain root with no namespace or attributes.
        if (v != WebXml.Version.V2_4 && v != WebXml.Version.V2_5) {
            return new Element(WebXml.ROOT_ELEMENT);
        } else {
            boolean v24 = v == WebXml.Version.V2_4;
            Element root = new Element(WebXml.ROOT_ELEMENT, v24 ? J2EE_NS_URI : JAVAEE_NS_URI);
            // add schema info
            root.setAttribute("id", "WebApp_ID");
            root.setAttribute("version", v.value());
            // schemaLocation is put in the xsi namespace, pairing the namespace URI with its XSD.
            root.setAttribute("schemaLocation", v24 ? J2EE_SCHEMA_LOCATION : JAVAEE_SCHEMA_LOCATION,
                    Namespace.getNamespace(XSI_NS_PREFIX, XSI_NS_URI));
            return root;
        }
    }
    
    
    private static DocType createDocType(WebXml.Version v) {
        if (v == WebXml.Version.V2_2) {
            DocType dt = new DocType(WebXml.ROOT_ELEMENT);
            dt.setPublicID(WebXml.PUBLIC_ID_2_2);
            dt.setSystemID(WebXml.SYSTEM_ID_2_2);
            return dt;
        } else if (v == WebXml.Version.V2_3) {
            DocType dt = new DocType(WebXml.ROOT_ELEMENT);
            dt.setPublicID(WebXml.PUBLIC_ID_2_3);
            dt.setSystemID(WebXml.SYSTEM_ID_2_3);
            return dt;
        } else {
            // No DOCTYPE is emitted for 2.4, 2.5 or a null version.
            return null;
        }
    }
    
    private void write(Document doc, File output) throws IOException {
        // create serializer/outputter
        XMLOutputter outputter = new XMLOutputter();
        outputter.setFormat(Format.getPrettyFormat());

        OutputStream out = new FileOutputStream(output);
        Writer w = null;
        try {
            w = new BufferedWriter(new OutputStreamWriter(out, UTF8_ENCODING));
            // Nulling out hands ownership to the writer. If building the writer fails, the finally
            // block closes the raw stream. Otherwise closing w later closes it.
            out = null;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignore) {
                }
            }
        }
        try {
            outputter.output(doc, w);
        } finally {
            w.close();
        }
    }

    public static void write(WebXml webXml, File output) throws IOException {
        WebXmlWriter writer = new WebXmlWriter();
        Document doc = writer.createDocument(webXml);
        writer.write(doc, output);
    }

}
