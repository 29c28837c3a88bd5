/*
 * Loads a web.xml file into a WebXml model. The file is parsed with validation, and this reader
 * acts as its own entity resolver so that DTD references are served from classpath resources.
 * While resolving, the reader records the descriptor version it infers from the resource name.
 * That version is handed to the WebXml before the root element is unmarshalled. The version field
 * lives on the instance, so a fresh reader per file (as parse does) avoids carrying an old version
 * over.
 */
package com.day.j2ee.config;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.jdom.Document;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class WebXmlReader implements EntityResolver {

    private static final Logger SEL = LoggerFactory.getLogger("servletengine");

    private static final String RESOURCE_NAME_2_2 = "/resources/dtd/web-app_2_2.dtd";
    private static final String RESOURCE_NAME_2_3 = "/resources/dtd/web-app_2_3.dtd";

    private static final String WEB_APP_PREFIX = "web-app_";
    private static final String RESOURCE_DIR = "/resources";

    /**
     * Maps the 2.2 and 2.3 public identifiers to bundled DTD resources; checked before any
     * systemId-based guess.
     */
    private static final Map resourceMap = new HashMap();
    
    private final WebXml webXml;
    // the version, as specified by the doc type
    private WebXml.Version version;

    static {
        resourceMap.put(WebXml.PUBLIC_ID_2_2, RESOURCE_NAME_2_2);
        resourceMap.put(WebXml.PUBLIC_ID_2_3, RESOURCE_NAME_2_3);
    }

    /**
     * creates a new reader with an empty <code>WebXml</code>.
     */
    public WebXmlReader() {
        // Uses the package-private constructor, so the version stays null until the resolver or
        // the root's "version" attribute sets it.
        webXml = new WebXml();
    }

    private Document createDocument(File file) throws JDOMException, IOException {
        // setup builder
        SAXBuilder builder = new SAXBuilder();
        builder.setEntityResolver(this);
        builder.setValidation(true);
        // Turns on schema validation in addition to DTD validation, so 2.4/2.5 descriptors
        // declared by schema are validated too.
        builder.setFeature("http://apache.org/xml/features/validation/schema", true);
        // do not pull in external general entities
        builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        
        // build document
        return builder.build(file);
    }
    
    public static WebXml parse(File xmlFile) throws IOException, ConfigException {
        WebXmlReader xmlReader = new WebXmlReader();
        xmlReader.read(xmlFile);
        return xmlReader.getWebXml();
    }
    
    
    /**
     * Missing or unreadable files fail with IOException before any parsing starts.
     */
    public void read(File xmlFile) throws IOException, ConfigException {
        if (!xmlFile.exists()) {
            throw new IOException("web application descriptor not found: "
                    + xmlFile.getPath());
        } else if (!xmlFile.canRead()) {
            throw new IOException("unable to read web application descriptor: "
                    + xmlFile.getPath());
        }

        try {
            // Building the document triggers resolveEntity, which may set the version field as a
            // side effect; the check below therefore has to come after this call.
            Document doc = createDocument(xmlFile);

            // read version from dtd location or url and set on xml instance
            if (version != null) {
                // WebXml.read still replaces this value if the root carries a "version" attribute,
                // becoming null when that value is not a known version.
                webXml.setVersion(version);
            }

            // build object model
            webXml.read(doc.getRootElement());
        } catch (JDOMException e) {
            // map JDOM exception to ConfigException
            throw new ConfigException(e.getMessage(), e);
        }
    }

    public WebXml getWebXml() {
        return webXml;
    }

    public InputSource resolveEntity(String publicId, String systemId)
            throws SAXException, IOException {

        // attempt to map url to internal resource
        String resourceLocation = null;
        if (publicId != null) {
            resourceLocation = (String) resourceMap.get(publicId);
        }
        if (resourceLocation == null && systemId != null) {
            // extract resource-name from systemId attribute, e.g.
            // "http://java.sun.com/dtd/web-app_2_3.dtd" -->
            // dtd web-app_2_3
            int sep = systemId.lastIndexOf('/');
            if (sep != -1) {
                String file = systemId.substring(sep + 1);
                sep = file.indexOf('.');
                if (sep != -1) {
                    String ext = file.substring(sep + 1);
                    if (ext.indexOf('.') == -1) {
                        resourceLocation = RESOURCE_DIR + "/" + ext + "/" + file;
                    }
                }
            }
        }
        if (resourceLocation != null) {
            InputStream in = getClass().getResourceAsStream(resourceLocation);
            if (in != null) {
                // Version comes from the first three characters after "web-app_", with '_' turned
                // into '.': "2_3.dtd" becomes "2.3", giving V2_3. Unknown text yields null.
                int sep = resourceLocation.lastIndexOf('/');
                if (sep != -1) {
                    String resourceName = resourceLocation.substring(sep + 1);
                    if (resourceName.startsWith(WEB_APP_PREFIX)) {
                        String v = resourceName.substring(WEB_APP_PREFIX.length());
                        if (v.length() >= 3) {
                            version = WebXml.Version.valueOf(v.substring(0, 3).replace('_', '.'));
                        }
                    }
                }
                InputSource is = new InputSource(in);
                if (systemId != null) {
                    is.setSystemId(systemId);
                }
                return is;
            } else {
                SEL.warn("Unable to locate internal resource: {}", resourceLocation);
            }
        }
        
        // failover: return null, so parser has to resolve URI
        SEL.warn("Entity unresolved: publicId=\"{}\", systemId=\"{}\"", publicId, systemId);
        // Returning null lets the parser fetch the systemId itself.
        return null;
    }
}
