/* Stand-in for com.adobe.octopus.extract (Adobe's bundle resource extractor), which no registry serves:
   copies resources found through a class to a local folder, as XMPFilesNComm uses it. */
package com.adobe.octopus.extract;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public class BundleExtractor {

    private final Class<?> clazz;
    private File root;

    public BundleExtractor(Class<?> clazz) {
        this.clazz = clazz;
    }

    /** Copies the resource at path (e.g. /res/linux/tool), marks it executable and returns it. */
    public File extractExecutable(String path) throws IOException {
        File file = copy(resource(path), target(path));
        file.setExecutable(true);
        return file;
    }

    /** Copies the resource folder at path (from a jar or a directory) and returns the local folder. */
    public File extractResource(String path) throws IOException {
        URL url = resource(path);
        File dir = target(path);
        if ("jar".equals(url.getProtocol())) {
            JarURLConnection con = (JarURLConnection) url.openConnection();
            con.setUseCaches(false);
            String prefix = con.getEntryName().replaceAll("/*$", "/");
            try (JarFile jar = con.getJarFile()) {
                for (Enumeration<JarEntry> e = jar.entries(); e.hasMoreElements();) {
                    JarEntry entry = e.nextElement();
                    if (!entry.isDirectory() && entry.getName().startsWith(prefix)) {
                        copy(jar.getInputStream(entry), new File(dir, entry.getName().substring(prefix.length())));
                    }
                }
            }
        } else {
            try {
                copyDir(new File(url.toURI()), dir);
            } catch (URISyntaxException ex) {
                throw new IOException(ex);
            }
        }
        return dir;
    }

    private URL resource(String path) throws IOException {
        URL url = clazz.getResource(path);
        if (url == null)
            throw new IOException("Resource not found: " + path);
        return url;
    }

    // All resources of one extractor go below one temporary folder, at their resource path.
    private synchronized File target(String path) throws IOException {
        if (root == null) {
            root = Files.createTempDirectory("bundle-extract").toFile();
            root.deleteOnExit();
        }
        return new File(root, path);
    }

    private void copyDir(File from, File to) throws IOException {
        for (File f : from.listFiles()) {
            if (f.isDirectory())
                copyDir(f, new File(to, f.getName()));
            else
                copy(f.toURI().toURL(), new File(to, f.getName()));
        }
    }

    private File copy(URL from, File to) throws IOException {
        return copy(from.openStream(), to);
    }

    // An already extracted file is kept (and keeps its executable flag).
    private File copy(InputStream in, File to) throws IOException {
        try (InputStream is = in) {
            if (!to.exists()) {
                mkdirs(to.getParentFile());
                Files.copy(is, to.toPath());
                to.deleteOnExit();
            }
        }
        return to;
    }

    private void mkdirs(File dir) {
        if (dir != null && !dir.exists()) {
            mkdirs(dir.getParentFile());
            dir.mkdir();
            dir.deleteOnExit();
        }
    }
}
