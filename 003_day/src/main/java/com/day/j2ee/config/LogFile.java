package com.day.j2ee.config;

import org.jdom.Element;

/**
 * JavaBeans implementation of the log-file element of server.xml (the
 * server log, or the access log of a container). Values left out are
 * <code>null</code>, the runtime then takes its defaults.
 */
public class LogFile extends DefaultSerializable {

    /** The pattern element. */
    private static final String ELEMENT_PATTERN = "pattern";
    /** The filename element. */
    private static final String ELEMENT_FILENAME = "filename";
    /** The max-backup-index element. */
    private static final String ELEMENT_MAX_BACKUP_INDEX = "max-backup-index";
    /** The max-file-size element. */
    private static final String ELEMENT_MAX_FILE_SIZE = "max-file-size";

    /** The layout pattern of a log line. */
    private String pattern;
    /** The log file, relative to the server home. */
    private String filename;
    /** The number of rolled over files kept. */
    private Integer maxBackupIndex;
    /** The size at which the file rolls over, e.g. 10MB. */
    private String maxFileSize;

    public void read(Element element) throws ConfigException {
        pattern = getStringValue(element, ELEMENT_PATTERN);
        filename = getStringValue(element, ELEMENT_FILENAME);
        maxBackupIndex = getIntegerValue(element, ELEMENT_MAX_BACKUP_INDEX);
        maxFileSize = getStringValue(element, ELEMENT_MAX_FILE_SIZE);
    }

    public void write(Element element) {
        setValue(element, ELEMENT_PATTERN, pattern);
        setValue(element, ELEMENT_FILENAME, filename);
        setValue(element, ELEMENT_MAX_BACKUP_INDEX, maxBackupIndex);
        setValue(element, ELEMENT_MAX_FILE_SIZE, maxFileSize);
    }

    public String getPattern() {
        return pattern;
    }

    public String getFilename() {
        return filename;
    }

    public Integer getMaxBackupIndex() {
        return maxBackupIndex;
    }

    public String getMaxFileSize() {
        return maxFileSize;
    }
}
