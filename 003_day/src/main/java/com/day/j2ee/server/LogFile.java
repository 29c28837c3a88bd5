package com.day.j2ee.server;

import org.apache.log4j.Layout;
import org.apache.log4j.PatternLayout;

/**
 * Runtime settings of a log file: the layout pattern of its lines, its
 * file name (relative to the server home, <code>null</code> to log to the
 * console), the number of backups kept and the size at which it rolls over.
 */
public class LogFile {

    private final String pattern;

    private final String filename;

    private final int maxBackupIndex;

    private final String maxFileSize;

    /**
     * Creates a log file setting from the given values.
     */
    public LogFile(String pattern, String filename, int maxBackupIndex,
                   String maxFileSize) {
        this.pattern = pattern;
        this.filename = filename;
        this.maxBackupIndex = maxBackupIndex;
        this.maxFileSize = maxFileSize;
    }

    /**
     * Creates a log file setting from the <code>log-file</code> element of
     * the configuration, taking the values it leaves out from the defaults.
     *
     * @param config the configuration element
     * @param defaults the default settings
     */
    public LogFile(com.day.j2ee.config.LogFile config, LogFile defaults) {
        Integer backups = config.getMaxBackupIndex();
        this.pattern = config.getPattern() != null
                ? config.getPattern() : defaults.pattern;
        this.filename = config.getFilename() != null
                ? config.getFilename() : defaults.filename;
        this.maxBackupIndex = backups != null
                ? backups.intValue() : defaults.maxBackupIndex;
        this.maxFileSize = config.getMaxFileSize() != null
                ? config.getMaxFileSize() : defaults.maxFileSize;
    }

    public String getPattern() {
        return pattern;
    }

    public String getFilename() {
        return filename;
    }

    public int getMaxBackupIndex() {
        return maxBackupIndex;
    }

    public String getMaxFileSize() {
        return maxFileSize;
    }

    /**
     * Returns a log4j layout formatting lines with the pattern.
     */
    public Layout getLayout() {
        return new PatternLayout(pattern);
    }
}
