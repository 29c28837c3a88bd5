/*
 * Rewrites a WAR file in place when it contains WEB-INF/portlet.xml. convert first checks the
 * archive for that entry, and only then does an instance extract the archive to a fresh temporary
 * directory. It then parses web.xml (or starts an empty 2.3 descriptor) and portlet.xml, adds one
 * wrapping servlet and mapping per portlet plus a tag library entry, copies the tag library
 * descriptor and container jar from classpath resources, writes web.xml back and re-zips the
 * directory over the original file. The fields tmpDir, webXml and portletXml are filled by execute
 * in that order, and the helper methods depend on them being set.
 */
package com.day.j2ee.portal;

import com.day.j2ee.config.ConfigException;
import com.day.j2ee.config.Param;
import com.day.j2ee.config.Servlet;
import com.day.j2ee.config.ServletMapping;
import com.day.j2ee.config.TagLib;
import com.day.j2ee.config.WebXml;
import com.day.j2ee.config.WebXmlReader;
import com.day.j2ee.config.WebXmlWriter;
import com.day.j2ee.server.Server;
import com.day.j2ee.server.Util;
import com.day.j2ee.server.ZipCreator;
import com.day.j2ee.server.ZipExtractor;
import com.day.j2ee.servletengine.Constants;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.ParserConfigurationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/** Converts WAR files containing a <code>portlet.xml</code>
 *  deployment descriptor to a Servlet container compatible format.
 *  The converter does the following:
 *
 *  <ul>
 *      <li> Add a portlet container servlet for each defined portlet
 *      <li> Add the portlet tag lib description
 *      <li> Add the portlet container classes
 *  </ul>
 */
public class Converter implements Constants {

    private static final Logger SEL = LoggerFactory.getLogger("servletengine");

    /**
     * Zip entry names use '/', so this constant is used against the archive, while the *_FILE
     * constants use File.separator because they are resolved inside the extracted directory on
     * disk.
     */
    private static final String PORTLET_XML = "WEB-INF/portlet.xml";
    private static final String WEB_XML_FILE = "WEB-INF" + File.separator + "web.xml";
    private static final String PORTLET_XML_FILE = "WEB-INF" + File.separator + "portlet.xml";

    /**
     * Class name written into every generated servlet entry; the jar copied by addFile is placed
     * in WEB-INF/lib next to it.
     */
    private static final String PORTLET_SERVLET_CLASS = "com.day.portlet.container.PortletServlet";

    /**
     * The resource names start with '/' so getResourceAsStream looks them up from the classpath
     * root; the locations are web-app paths that addFile maps under tmpDir.
     */
    private static final String PORTLET_TAGLIB_RESOURCE = "/resources/portlet.tld";
    private static final String PORTLET_TAGLIB_LOCATION = "/WEB-INF/tld/portlet.tld";
    private static final String PORTLET_TAGLIB_URI = "http://java.sun.com/portlet";

    private static final String PORTLET_LIBRARY_RESOURCE = "/resources/portlet-container.jar";
    private static final String PORTLET_LIBRARY_FILE = "/WEB-INF/lib/portlet-container.jar";

    /**
     * Init-param names through which each wrapping servlet receives its portlet's class and name.
     */
    private static final String INIT_PORTLET_CLASS = "portlet-class";
    private static final String INIT_PORTLET_NAME = "portlet-name";

    /** War file to convert */
    private final File file;

    /** Temporary directory to extract the war file to */
    private File tmpDir;

    /** Loaded <code>web.xml</code> */
    private WebXml webXml;

    /** Loaded <code>portlet.xml</code> */
    private PortletXml portletXml;

    //--------------------------------------------< private methods >--

    private Converter(File file) {
        super();
        this.file = file;
    }

    /**
     * The order matters: web.xml must be loaded before the add methods change it, and saveWebXml
     * must run before ZipCreator.create so the rewritten descriptor is packed. createTempFile only
     * reserves a unique name, which delete and mkdir turn into a directory.
     */
    private void execute() throws IOException, ConfigException {
        // extract to temp directory
        tmpDir = File.createTempFile("svr", null, Server.getTempDirectory());
        tmpDir.delete();
        tmpDir.mkdir();

        try {
            // Extraction sits inside the try so a partly extracted tree is still removed.
            ZipExtractor.extract(file, tmpDir);

            // read the web.xml file (if it exists)
            loadWebXml();

            // read the portlet.xml file
            loadPortletXml();

            // create a wrapping servlet for each portlet
            Iterator iter = portletXml.getPortlets().keySet().iterator();
            while (iter.hasNext()) {
                String portletName = (String) iter.next();
                Portlet portlet = portletXml.getPortlet(portletName);

                addPortletServlet(portlet);
            }

            // ensure the deployment descriptor contains the portlet tag library
            addPortletTagLib();

            // copy the taglib descriptor
            addFile(PORTLET_TAGLIB_RESOURCE, PORTLET_TAGLIB_LOCATION);

            // add the portlet container framework
            addFile(PORTLET_LIBRARY_RESOURCE, PORTLET_LIBRARY_FILE);

            // save the modified web.xml
            saveWebXml();

            // Overwrites the original WAR; if any earlier step throws, this line is not reached
            // and the original file stays unchanged.
            ZipCreator.create(tmpDir, file);

        } finally {
            // Runs on success and failure alike.
            Util.rmdir(tmpDir);
        }
    }

    private void loadWebXml() throws IOException, ConfigException {
        File webXmlFile = new File(tmpDir, WEB_XML_FILE);

        // An archive without web.xml gets a new version 2.3 descriptor, which saveWebXml later
        // writes into WEB-INF.
        if (webXmlFile.exists()) {
            webXml = WebXmlReader.parse(webXmlFile);
        } else {
            // create empty web.xml
            webXml = new WebXml(WebXml.Version.V2_3);
        }
    }

    private void loadPortletXml() throws IOException, ConfigException {
        File portletXmlFile = new File(tmpDir, PORTLET_XML_FILE);
        // A missing portlet.xml ends here with FileNotFoundException, an IOException.
        FileInputStream in = new FileInputStream(portletXmlFile);
        try {
            portletXml = PortletXml.load(new InputSource(in));
        } catch (ParserConfigurationException e) {
            throw new ConfigException("Unable to parse portlet.xml", e);
        } catch (SAXException e) {
            throw new ConfigException("Unable to parse portlet.xml", e);
        } finally {
            in.close();
        }
    }

    private void addPortletServlet(Portlet portlet) {
        Servlet servlet = new Servlet();
        servlet.setServletName(portlet.getPortletName());
        servlet.setServletClass(PORTLET_SERVLET_CLASS);
        servlet.addInitParam(new Param(INIT_PORTLET_CLASS, portlet.getPortletClass()));
        servlet.addInitParam(new Param(INIT_PORTLET_NAME, portlet.getPortletName()));
        webXml.addServlet(servlet);

        ServletMapping servletMapping = new ServletMapping();
        servletMapping.setServletName(portlet.getPortletName());
        servletMapping.setUrlPattern("/" + portlet.getPortletName() + "/*");
        webXml.addServletMapping(servletMapping);
    }

    private void addPortletTagLib() {
        TagLib tagLib = new TagLib(PORTLET_TAGLIB_LOCATION, PORTLET_TAGLIB_URI);
        webXml.addTagLib(tagLib);
    }

    /**
     * A resource missing from the classpath is only logged and conversion goes on without that
     * file; an error while closing the stream is ignored.
     */
    private void addFile(String resourceName, String relativePath) throws IOException {
        InputStream in = null;
        try {
            in = getClass().getResourceAsStream(resourceName);
            if (in == null) {
                SEL.warn("Unable to add file to relative path {}: resource with name {} not found", relativePath, resourceName);
            } else {
                addFile(in, relativePath);
            }
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * On Windows, "/WEB-INF/lib/portlet-container.jar" becomes
     * "WEB-INF\lib\portlet-container.jar", with the leading separator stripped so the path is
     * taken relative to tmpDir; mkdirs creates WEB-INF/lib or WEB-INF/tld when absent. The caller
     * owns and closes in.
     */
    private void addFile(InputStream in, String relativePath) throws IOException {
        // replace separator character
        String child = relativePath.replace('/', File.separatorChar);
        // remove leading separator
        if (child.startsWith(File.separator)) {
            child = child.substring(1);
        }
        // create destination file & ensure directory exists
        File destination = new File(tmpDir, child);
        destination.getParentFile().mkdirs();

        OutputStream out = null;
        try {
            out = new FileOutputStream(destination);

            byte[] data = new byte[32768];
            int len;
            // Copies in 32 KB chunks until read returns -1 (or 0).
            while ((len = in.read(data)) > 0) {
                out.write(data, 0, len);
            }
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
        }
    }

    private void saveWebXml() throws IOException {
        File webXmlFile = new File(tmpDir, WEB_XML_FILE);
        WebXmlWriter.write(webXml, webXmlFile);
    }

    /**
     * Opens the archive only to test for the portlet.xml entry; a WAR without it, or where it is a
     * directory entry, is left untouched. The ZipFile is closed before execute rewrites the same
     * file.
     */
    public static void convert(File file) throws IOException, ConfigException {
        ZipFile zipFile = new ZipFile(file);
        boolean containsPortlets = false;
        try {
            ZipEntry entry = zipFile.getEntry(PORTLET_XML);
            if (entry != null && !entry.isDirectory()) {
                containsPortlets = true;
            }
        } finally {
            zipFile.close();
        }

        if (containsPortlets) {
            new Converter(file).execute();
        }
    }
}
