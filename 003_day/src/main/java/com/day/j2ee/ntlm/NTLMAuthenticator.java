package com.day.j2ee.ntlm;

import com.day.j2ee.servletengine.Constants;
import com.day.smb.netbios.NBClient;
import com.day.smb.netbios.NBException;
import com.day.smb.netbios.NBRecord;
import com.day.smb.netbios.Name;
import com.day.smb.netbios.UnknownNameException;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Responsible for managing domain objects and delegating them the challenge
 * and validation of the responses. This class queries the master browser
 * for information about the domains and the representatives of the domain.
 */
public class NTLMAuthenticator implements Constants {

    /**
     * Servlet engine logger.
     */
    private static final Logger SEL = LoggerFactory.getLogger("servletengine");

    /**
     * The NetBIOS name response client.
     */
    private final NBClient nbClient;

    /**
     * Anonymous (null) domain.
     */
    private AnonymousNTLMDomain anonymousDomain;

    /**
     * Map of {@link NTLMDomain}s with domain name as key.
     */
    private final Map domains = new HashMap();

    /**
     * Flag indicating whether the initialization is done.
     */
    private boolean initialized;


    /**
     * Creates a new NTLMAuthenticator.
     *
     * @throws NBException could not create netbios client.
     * @throws UnknownHostException could not determine localhost.
     */
    public NTLMAuthenticator() throws NBException, UnknownHostException {
        // Domain discovery runs on a background thread, so the constructor returns before any
        // domain is known. getDomain(String) and getAnonymousDomain wait for it.
        nbClient = new NBClient();

        Thread populator = new Thread(
            new Runnable() {
                public void run() {
                    init();
                }
            },
            "Populator");
        // As a daemon, the populator does not keep the JVM alive if discovery hangs.
        populator.setDaemon(true);
        populator.start();
    }


    /**
     * Synchronized, so that the fields written here are visible to readers that pass
     * ensureInitialized on the same lock.
     */
    synchronized void init() {
        // anonymous domain (null domain) with the local host as controller
        try {
            // If the local host cannot be resolved, anonymousDomain stays null and anonymous
            // logins fail.
            anonymousDomain = new AnonymousNTLMDomain(InetAddress.getLocalHost());
        } catch (UnknownHostException e) {
            SEL.warn("Unable to create anonymous domain: {}", e.getMessage());
        }

        // NTLM domains
        try {
            populateDomains();
        } finally {
            // Set in finally so that waiting threads are released even if discovery throws.
            initialized = true;
            notifyAll();
        }
    }


    private synchronized void ensureInitialized() {
        boolean interrupted = false;
        // The loop guards against spurious wakeups. An interrupt does not end the wait; it only
        // gets remembered.
        while (!initialized) {
            try {
                wait();
            } catch (InterruptedException e) {
                SEL.warn(
                    "Interrupted while waiting for initialization: {}.",
                    e.getMessage());
                interrupted = true;
            }
        }
        // keep the interrupt for the caller
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }


    /**
     * Release all acquired resources.
     */
    public void close() {
        if (nbClient != null) {
            nbClient.close();
        }
    }


    /**
     * Populate the domain list. Gets the master browsers of all domains and
     * examines the domain names as registered with the master browser.
     */
    private void populateDomains() {
        // query domain master browsers
        InetAddress[] browsers;
        try {
            // If no browsers answer, the map stays empty and only the anonymous domain is
            // available.
            browsers = nbClient.query(Name.BROWSER_GROUP);
        } catch (UnknownNameException e) {
            SEL.debug("No master browsers registered in subnet.");
            return;
        } catch (NBException e) {
            SEL.warn("Unable to query master browsers: {}.", e.getMessage());
            return;
        }
        
        // check master browsers
        for (int i=0; i<browsers.length; i++) {
            InetAddress browser = browsers[i];
            String hostname = browser.getCanonicalHostName();
            // Browsers without a reverse DNS name are skipped.
            if (hostname.equals(browser.getHostAddress())) {
                SEL.debug("Unable to lookup canonical host name of {}.", hostname);
                continue;
            }

            // query master browser status
            NBRecord[] records;
            try {
                records = nbClient.status(browser);
            } catch (UnknownNameException e) {
                SEL.debug("Master browser {} registered no names.", hostname);
                continue;
            } catch (NBException e) {
                SEL.warn("Unable to query names registered by {}.", hostname);
                continue;
            }

            // register all domains for this master browser
            for (int j=0; j<records.length; j++) {
                Name name = records[j].getName();

                // test for unique name (group flag 0x8000 not set) and
                // master browser suffix 0x1B
                int flags = records[j].getFlags();
                if ((flags & 0x8000) == 0 &&
                        name.getSuffix() == 0x1B) {
                    addDomain(name.getName(), browser);
                }
             }
        }
    }


    /**
     * Creates and adds a new domain to the list of domains.
     *
     * @param name the name of the domain.
     * @param controller the master browser.
     */
    private void addDomain(String name, InetAddress controller) {
        if (SEL.isDebugEnabled()) {
            SEL.debug(
                "Registering domain: {}, controller: {}",
                name,
                controller.getCanonicalHostName());
        }
        // A domain name reported by several browsers keeps the controller of the last one seen.
        domains.put(name, new DefaultNTLMDomain(name, controller));
    }


    /**
     * Returns the name of the domain or workgroup {@code workstation} belongs to.
     *
     * @param workstation the Internet address of the workstation for which to
     * return the workgroup name.
     * @return the name of the workgroup.
     * @throws NBException the workgroup name could not be determined.
     */
    public String getDomain(InetAddress workstation) throws NBException {
        // Unlike the lookup by name, this does not wait for initialization. It queries the
        // workstation over the network on every call.
        NBRecord[] records = nbClient.status(workstation);
        for (int i=0; i<records.length; i++) {
            Name name = records[i].getName();

            // test for group flag 0x8000 and workgroup suffix 0x00
            int flags = records[i].getFlags();
            if ((flags & 0x8000) != 0 &&
                    name.getSuffix() == 0) {
                // The first group name with suffix 0x00 is taken as the workgroup.
                return name.getName();
            }
        }
        
        // no workgroup name found
        throw new NBException("No workgroup name registered.");
    }


    /**
     * Returns the anonymous, local NTLM domain.
     *
     * @return the anonymous domain.
     */
    public NTLMDomain getAnonymousDomain() {
        ensureInitialized();
        return anonymousDomain;
    }


    /**
     * Returns the domain registered under the passed {@code name}.
     *
     * @param name the domain name.
     * @return the domain or null if no such domain is registered.
     */
    public NTLMDomain getDomain(String name) {
        ensureInitialized();
        return (NTLMDomain) domains.get(name);
    }


    /**
     * Creates a new authentication handler.
     *
     * @return the created handler.
     */
    public NTLMAuthenticationHandler createHandler() {
        return new NTLMAuthenticationHandler(this);
    }
}
