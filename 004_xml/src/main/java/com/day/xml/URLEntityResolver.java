package com.day.xml;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * <code>URLEntityResolver</code> resolves the system ids that the
 * {@link XmlIncludeStream} asks for, <code>cq:&lt;handle&gt;</code>: the handle
 * is opened as a URL, or as a file (relative to the working directory) when
 * it has no URL scheme.
 */
public class URLEntityResolver implements EntityResolver {

    private static final Logger log = LoggerFactory.getLogger(URLEntityResolver.class);

    /**
     * {@inheritDoc}
     * @return the input source of the handle, or <code>null</code> if it
     *         cannot be opened
     */
    public InputSource resolveEntity(String publicId, String systemId) {
        String handle = systemId.startsWith("cq:") ? systemId.substring(3) : systemId;
        try {
            InputSource src = new InputSource(handle);
            try {
                src.setByteStream(new URL(handle).openStream());
            } catch (MalformedURLException e) {
                // no URL scheme, a file name
                src.setByteStream(new FileInputStream(handle));
            }
            return src;
        } catch (IOException e) {
            log.debug("Unable to open {}: {}", handle, e.toString());
            return null;
        }
    }
}
