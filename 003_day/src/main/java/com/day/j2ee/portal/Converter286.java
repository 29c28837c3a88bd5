/*
 * Rewrites a WAR that contains WEB-INF/portlet.xml so its web.xml declares one fixed portlet
 * container servlet. convert detects the entry; execute then extracts the archive to a temporary
 * directory, loads or creates web.xml, adds the servlet and its mapping, saves the descriptor and
 * re-zips over the original file. portlet.xml is only tested for presence and never parsed, so the
 * result is the same however many portlets it lists. Nothing beyond web.xml is added to the
 * archive.
 */
package com.day.j2ee.portal;

import com.day.j2ee.config.ConfigException;
import com.day.j2ee.config.Servlet;
import com.day.j2ee.config.ServletMapping;
import com.day.j2ee.config.WebXml;
import com.day.j2ee.config.WebXmlReader;
import com.day.j2ee.config.WebXmlWriter;
import com.day.j2ee.server.Server;
import com.day.j2ee.server.Util;
import com.day.j2ee.server.ZipCreator;
import com.day.j2ee.server.ZipExtractor;
import com.day.j2ee.servletengine.Constants;

import java.io.File;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Converts WAR files containing a <code>portlet.xml</code>
 * deployment descriptor to a new converted version with portlet
 * servlet added.
 */
public class Converter286 implements Constants {

    private static final String PORTLET_XML = "WEB-INF/portlet.xml";

    private static final String WEB_XML_FILE = "WEB-INF" + File.separator + "web.xml";

    /**
     * This fixed name links the servlet entry to its mapping.
     */
    private static final String PORTLET_SERVLET = "cqportal";
    private static final String PORTLET_SERVLET_PATH = "/SlingPortletInvoker";
    private static final String PORTLET_SERVLET_CLASS = "org.apache.sling.portal.container.api.ContainerServlet";

    /**
     * War file to convert
     */
    private final File file;

    /**
     * Temporary directory to extract the war file to
     */
    private File tmpDir;

    /**
     * Loaded <code>web.xml</code>
     */
    private WebXml webXml;

    //--------------------------------------------< private methods >--

    private Converter286(File file) {
        super();
        this.file = file;
    }

    /**
     * The load, add and save steps must run in this order between extraction and re-zipping so the
     * changed descriptor is what gets packed.
     */
    private void execute() throws IOException, ConfigException {
        // extract to temp directory
        tmpDir = File.createTempFile("svr", null, Server.getTempDirectory());
        tmpDir.delete();
        tmpDir.mkdir();

        try {
            ZipExtractor.extract(file, tmpDir);

            // read the web.xml file (if it exists)
            loadWebXml();

            // add a single portlet container servlet
            addPortletServlet();

            // save the modified web.xml
            saveWebXml();

            ZipCreator.create(tmpDir, file);

        } finally {
            // Removes the temporary tree even when a step throws; in that case the original WAR
            // has not been overwritten.
            Util.rmdir(tmpDir);
        }
    }

    private void loadWebXml() throws IOException, ConfigException {
        File webXmlFile = new File(tmpDir, WEB_XML_FILE);

        // Without an existing web.xml, a new version 2.3 descriptor holds only the added servlet.
        if (webXmlFile.exists()) {
            webXml = WebXmlReader.parse(webXmlFile);
        } else {
            // create empty web.xml
            webXml = new WebXml(WebXml.Version.V2_3);
        }
    }

    private void addPortletServlet() {
        {
            Servlet servlet = new Servlet();
            servlet.setServletName(PORTLET_SERVLET);
            servlet.setServletClass(PORTLET_SERVLET_CLASS);
            // load-on-startup 1 makes the container create this servlet when the application
            // starts rather than on its first request.
            servlet.setLoadOnStartup("1");
            webXml.addServlet(servlet);
        }
        {
            ServletMapping servletMapping = new ServletMapping();
            servletMapping.setServletName(PORTLET_SERVLET);
            // An exact path, not a wildcard, so only requests to /SlingPortletInvoker reach the
            // servlet.
            servletMapping.setUrlPattern(PORTLET_SERVLET_PATH);
            webXml.addServletMapping(servletMapping);
        }
    }

    private void saveWebXml() throws IOException {
        File webXmlFile = new File(tmpDir, WEB_XML_FILE);
        WebXmlWriter.write(webXml, webXmlFile);
    }

    /**
     * Only archives with a non-directory portlet.xml entry are converted; the ZipFile is closed
     * before the file is rewritten.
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
            new Converter286(file).execute();
        }
    }
}
