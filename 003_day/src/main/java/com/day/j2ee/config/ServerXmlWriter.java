/*
 * Serialises a ServerXml into a server.xml file. The static write builds a JDOM document whose
 * DOCTYPE carries the ServerXml public and system IDs and whose root element ServerXml.write
 * fills, then prints it indented as UTF-8.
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
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * Generates a server.xml configuration file
 *
 */
public class ServerXmlWriter {

    /** UTF-8 encoding JDOM format code */
    private static final String UTF8_ENCODING = "UTF-8";

    protected ServerXmlWriter() {
    }

    protected Document createDocument(ServerXml serverXml) {
        // create doctype
        DocType dt = new DocType(ServerXml.ROOT_ELEMENT);
        dt.setPublicID(ServerXml.PUBLIC_ID);
        dt.setSystemID(ServerXml.SYSTEM_ID);

        // create root element
        Element root = new Element(ServerXml.ROOT_ELEMENT);
        // ServerXml.write fills all attributes and children, and it leaves out port and command
        // when they equal their defaults.
        serverXml.write(root);

        // create document and return
        Document doc = new Document();
        doc.setDocType(dt);
        doc.setRootElement(root);
        return doc;
    }

    protected void write(Document doc, File output) throws IOException {
        XMLOutputter outputter = new XMLOutputter();
        // set encoding and enable indentation
        outputter.setFormat(Format.getPrettyFormat());
        OutputStream out = new FileOutputStream(output);
        Writer w = null;
        try {
            w = new BufferedWriter(new OutputStreamWriter(out, UTF8_ENCODING));
            // Once the writer wraps the stream it owns it, so clearing out keeps the finally from
            // closing it. The raw stream is closed here only if creating the writer fails.
            out = null;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignore) {}
            }
        }
        try {
            outputter.output(doc, w);
        } finally {
            // Closing the buffered writer flushes it and closes the file stream, even when output
            // throws.
            w.close();
        }
    }

    public static void write(ServerXml serverXml, File output) throws IOException {
        ServerXmlWriter writer = new ServerXmlWriter();
        Document doc = writer.createDocument(serverXml);
        writer.write(doc, output);
    }
}
