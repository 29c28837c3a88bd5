/*
 * Serves HTTPS through the listener's accept loop by overriding createServerSocket, which start()
 * calls, so each accepted socket is already TLS. loadFromConfig or the setters fill the key store
 * settings, which must be in place before start() for the socket to use them. getScheme hands
 * "https" to every connection handler.
 */
package com.day.j2ee.servletengine;

import com.day.j2ee.config.Listener;
import com.day.j2ee.server.Server;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocketFactory;

/**
 * The <code>HttpsListener</code> accepts HTTPS connections: TLS with the key
 * from the configured key store, through the JDK's JSSE. Without a key store
 * it uses JSSE's default (<code>javax.net.ssl.keyStore</code>).
 */
public class HttpsListener extends HttpListener {

    /** key store file, relative to the server home */
    private String keyStore;

    private String keyStorePass;

    /** alias of the key to use, any if <code>null</code> */
    private String keyAlias;

    /** password of the key, the key store password if <code>null</code> */
    private String keyPass;

    /**
     * Reads the base listener settings first, then the SSL element's key settings. The SSL element
     * must be present, since its getters are called without a null check; setters called
     * afterwards override these values.
     */
    public void loadFromConfig(Listener config) {
        super.loadFromConfig(config);
        Listener.SSL ssl = config.getSSL();
        keyStore = ssl.getKeyStore();
        keyStorePass = ssl.getKeyStorePass();
        keyAlias = ssl.getKeyAlias();
        keyPass = ssl.getKeyPass();
    }

    public void setKeyStore(String keyStore) {
        this.keyStore = keyStore;
    }

    public void setKeyStorePass(String keyStorePass) {
        this.keyStorePass = keyStorePass;
    }

    public void setKeyAlias(String keyAlias) {
        this.keyAlias = keyAlias;
    }

    public void setKeyPass(String keyPass) {
        this.keyPass = keyPass;
    }

    /**
     * The key store path is resolved against the server home by Server.getAbsolutePath, and the
     * file is read with the key store password, or with none if that is null.
     */
    protected ServerSocket createServerSocket(int port, int backlog, InetAddress address)
            throws IOException {
        if (keyStore == null) {
            return SSLServerSocketFactory.getDefault().createServerSocket(port, backlog, address);
        }
        char[] storePass = keyStorePass == null ? null : keyStorePass.toCharArray();
        // Example: with keyStorePass "a" and no keyPass, both the store and the key are opened
        // with "a".
        char[] pass = keyPass == null ? storePass : keyPass.toCharArray();
        try {
            KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
            InputStream in = new FileInputStream(Server.getAbsolutePath(keyStore));
            try {
                ks.load(in, storePass);
            } finally {
                in.close();
            }
            // The one-key store saves the entry under the key password again, so the key manager
            // factory below can unlock it with that same password.
            if (keyAlias != null) {
                // a key store holding only the key to use
                KeyStore one = KeyStore.getInstance(KeyStore.getDefaultType());
                one.load(null, null);
                one.setKeyEntry(keyAlias, ks.getKey(keyAlias, pass), pass,
                        ks.getCertificateChain(keyAlias));
                ks = one;
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(
                    KeyManagerFactory.getDefaultAlgorithm());
            // Every key in ks must open with this password, because the factory is given only this
            // one.
            kmf.init(ks, pass);
            SSLContext context = SSLContext.getInstance("TLS");
            // Null trust managers and random source let JSSE pick its defaults.
            context.init(kmf.getKeyManagers(), null, null);
            return context.getServerSocketFactory().createServerSocket(port, backlog, address);
        } catch (GeneralSecurityException e) {
            throw new IOException("Unable to set up TLS with key store " + keyStore
                    + ": " + e.getMessage());
        }
    }

    protected String getScheme() {
        return "https";
    }

    public String getDescription() {
        return "HTTPS listener on " + (host == null ? "*" : host) + ":" + port;
    }
}
