package com.adobe.sharedcloud.worker.xmpfiles.ncomm;

import com.adobe.octopus.extract.BundleExtractor;
import com.adobe.versioncue.nativecomm.INativeService;
import com.adobe.versioncue.nativecomm.IRequest;
import com.adobe.versioncue.nativecomm.IResult;
import com.adobe.versioncue.nativecomm.IServiceBuilder;
import com.adobe.versioncue.nativecomm.NativeComm;
import com.adobe.versioncue.nativecomm.NativeCommException;
import com.adobe.versioncue.nativecomm.msg.NCData;
import com.adobe.versioncue.nativecomm.msg.NCMap;

import java.io.File;
import java.io.IOException;
import java.util.Dictionary;

import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.cm.ManagedService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility wrapper class that interacts with native executable using NComm library.
 * Using this class property 'maxConnections', 'maxRequests', 'logDir' and 'requestTimeout' for the NComm service can be configured.
 */
public class XMPFilesNComm implements IXMPFiles, ManagedService {

    private final Logger LOG = LoggerFactory.getLogger(this.getClass());
    
    private final IServiceBuilder builder;
    /**
     * Created lazily by getService and cleared by dispose, so it is null before the first request
     * and after each reconfiguration.
     */
    private INativeService service;
    private int requestTimeout;
    /**
     * Set false by setupNativeComponents when this OS has no bundled executable; getService then
     * never builds a service.
     */
    private Boolean supportedOS;

    /**
     * name of directory in the libs that contains native executable
     */
    private static final String NATIVE_ROOT_DIR = "/res/";

    public XMPFilesNComm() throws IOException {
        builder = createBuilderInstance();
        // initialize the builder with hard-coded default values
        updateBuilder(4, 50000, 30000, null);
        // Must be set true before setupNativeComponents, which may switch it off.
        supportedOS = true;
        setupNativeComponents();
    }

    public XMPFilesNComm(int maxConnections, int maxRequests, int requestTimeout, String logDir) throws IOException {
        builder = createBuilderInstance();

        // initialize the builder with the given values 
        updateBuilder(maxConnections, maxRequests, requestTimeout, logDir);
        supportedOS = true;
        setupNativeComponents();
    }
    
    /**
     * Managed Service will notify the worker for a change in configuration 
     * @param config Dictionary that contains the new configuration elements
     */
    public synchronized void updated(Dictionary config) throws ConfigurationException {
    	if (config != null) {
            try {
                // A missing numeric key reaches parseInt as null and also ends in
                // ConfigurationException; the service is then left as it was.
                updateBuilder (Integer.parseInt((String) config.get("maxConnections")), 
                		       Integer.parseInt((String) config.get("maxRequests")), 
                		       Integer.parseInt((String) config.get("requestTimeout")), 
                		       (String) config.get("logDir"));
            } catch (NumberFormatException e) {
                throw new ConfigurationException(null, "maxConnections, maxRequests and requestTimeout need numeric values", e);
            }
            // the next request creates the service with the new configuration
            dispose();
    	}
    }
    
    /**
     * disposes the NComm service, if any; a later request creates a new one
     */
    public synchronized void dispose() {
        // With no service this does nothing, so repeated calls are harmless.
        if (service != null) {
            service.dispose();
            service = null;
        }
    }
    
    /**
     * Utility method that returns the XMP data as a byte[].
     * 
     * @param file file whose xmp is to be extracted
     * @return byte array that contains the xmp data extracted from the file
     */
    public byte[] getXMP(final File file) throws NativeCommException {
        INativeService service = getService();
        if (service != null) {
            // requestTimeout is read on every request, so a new timeout from updated applies at
            // once, even before the service is rebuilt.
            IRequest req = service.request("extractXMP").put("source", file.getAbsolutePath()).timeout(requestTimeout);
            //[PERF]
            LOG.info("[PERF][EXECUTE_START] | {} | XMP extraction", file.getPath());
            IResult result = req.execute();
            LOG.info("[PERF][EXECUTE_END] | {} | XMP extraction", file.getPath());
            NCMap map = result.results();
            // A result without an 'xmp' key yields null, the same as an unsupported OS does.
            if (map.containsKey("xmp")) {
                return map.getByteArray("xmp");
            }
        } 
        else {
            LOG.debug("The request to read XMP could not be carried out because the native OS is not supported");
        }

        return null;
    }
    
    /**
     * Utility method that puts the XMP data contained in a byte[] to a File
     * @param file File to which the xmp has to be put
     * @param xmp byte[] that contains xmp data
     */
    public void putXMP(final File file, final byte[] xmp) throws NativeCommException {

        INativeService service = getService();
        if (service != null) {
            NCData xmpData = new NCData(xmp);
            IRequest req = service.request("injectXMP").put("destination", file.getAbsolutePath()).put("xmp", xmpData).timeout(requestTimeout);
            //[PERF]
            LOG.info("[PERF][EXECUTE_START] | {} | XMP injection", file.getPath());
            req.execute();
            LOG.info("[PERF][EXECUTE_END] | {} | XMP injection", file.getPath());
        } 
        else {
            LOG.debug("The request to write XMP could not be carried out because the native OS is not supported");
        }
    }

    /**
     * Returns the native service
     * @return an INativeService instance representing the native service
     */
    private synchronized INativeService getService() throws NativeCommException {
        // Builds from the builder's current settings, so new values from updated apply only once
        // dispose has cleared the old service.
        if (supportedOS && service == null) {
            service = builder.create();
        }
        return service;
    }

    private IServiceBuilder createBuilderInstance() { return NativeComm.serviceBuilder("XMPFilesNComm"); }

    /**
     * Updates the builder object using the parameter values provided 
     */
    private void updateBuilder(int maxConnections, int maxRequests, int requestTimeout, String logDir) {
        LOG.info("INIT: Update Builder with parameters=[maxConnections={}, maxRequests={}, requestTimeout={}, logDir={}]",
            new Object[] { maxConnections, maxRequests, requestTimeout, logDir });
        
        builder.maxConnections(maxConnections);
        builder.maxRequests(maxRequests);
        this.requestTimeout = requestTimeout;
        // A null or empty logDir leaves the builder's earlier log directory in place.
        if (logDir != null && logDir.length() != 0) {
            builder.logDir(new File (logDir));
        }
        builder.loggerName(this.getClass().getName());
    }
    
    private void setupNativeComponents() throws IOException {
        // A nonzero XMPFilesWorker.debugPort system property skips extraction and attaches to a
        // separately started process; supportedOS then stays true on any OS.
        int debugPort = Integer.getInteger("XMPFilesWorker.debugPort", 0);
        if (debugPort == 0) { // no debug port specified
            BundleExtractor extractor = new BundleExtractor(XMPFilesNComm.class);
            String executableName = getPlatformExecutableName(NativeComm.OS.current);
            String platformDirName = getPlatformFolderName(NativeComm.OS.current);
            // Both names are null together only for an OS outside the switch cases.
            if (executableName != null && platformDirName != null) {
                File executable = extractor.extractExecutable(NATIVE_ROOT_DIR + platformDirName + "/" + executableName);
                // The whole platform folder is extracted so its Plugins subfolder can be passed as
                // -pluginpath.
                File dir = extractor.extractResource(NATIVE_ROOT_DIR + platformDirName);
                builder.command(executable.getAbsolutePath());
                String[] arguments = new String[] 
                        { 
                            "-pluginpath", 
                            dir.getAbsolutePath() + "/Plugins"
                        };

                LOG.info("INIT: Native worker will be initialized with pluginPath={}", arguments[1]);
                builder.arguments(arguments);
            }
            else {
                supportedOS = false;
                LOG.debug("The XMP worker service is not available on this OS and all further calls to read and write XMP won't have any effect");
            }
        }
        else { // for development purposes: connect to a debugging process
            LOG.debug("INIT: Set up for debugging on port={}", debugPort);
            builder.debugPort(debugPort);
            String debugPluginPath = System.getProperty("XMPFilesWorker.debugPluginPath");
            // Without this property no -pluginpath argument is passed to the debug process.
            if (debugPluginPath != null) {
                String[] arguments = new String[] 
                        { 
                            "-pluginpath", 
                            debugPluginPath
                        };

                LOG.info("INIT: Native worker will be initialized with pluginPath={}", arguments[1]);
                builder.arguments(arguments);
            }
            else {
                LOG.debug("INIT: XMPFiles plugin path is not provided, plugin functionality will be disabled");
            }
        }
    }

    private String getPlatformExecutableName(NativeComm.OS os) {
        String s;
        switch (os) {
            case win32: {
                s = "XMPFilesProcessor.exe";
                break;
            }
            // Linux and Solaris share one executable name; only the folder differs.
            case linux:
            case solaris: {
                s = "XMPFilesProcessor";
                break;
            }
            case macosx: {
                // On Mac OS X the executable sits inside the .app bundle.
                s = "XMPFilesProcessor.app/Contents/MacOS/XMPFilesProcessor";
                break;
            }
            default: {
                s = null;
            }
        }
        return s;
    }

    private String getPlatformFolderName(NativeComm.OS os) {
        String s;
        switch (os) {
            case win32: {
                s = "win";
                break;
            }
            case linux: {
                s = "linux";
                break;
            }
            case solaris: {
                // Any architecture other than exactly "sparc" maps to solaris_intel.
                s = (System.getProperty("os.arch").equals("sparc")) ? "solaris_sparc": "solaris_intel";
                break;
            }
            case macosx: {
                s = "macosx";
                break;
            }
            default: {
                s = null;
            }
        }
        return s;
    }
}
