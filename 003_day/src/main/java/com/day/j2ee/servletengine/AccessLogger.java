package com.day.j2ee.servletengine;

import com.day.j2ee.server.LogFile;
import com.day.j2ee.server.Server;
import com.day.util.Queue;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.apache.log4j.Appender;
import org.apache.log4j.Level;
import org.apache.log4j.RollingFileAppender;
import org.apache.log4j.spi.LoggingEvent;

/**
 * The <code>AccessLogger</code> formats request accesses and writes them
 * asynchronously to a log4j appender.
 */
class AccessLogger implements Runnable {

    private Appender appender;
    private Category category = new Category("");
    private final Queue accesses = new Queue();
    /**
     * Locale.US keeps month abbreviations in English whatever the default locale is. The pattern
     * opens the bracket and ends with the space before the zone offset.
     */
    private static final SimpleDateFormat accessLogDateFmt =
            new SimpleDateFormat("[dd/MMM/yyyy:HH:mm:ss ", Locale.US);
    /**
     * Prints the zone offset as a signed four-digit hhmm number and closes the bracket opened by
     * accessLogDateFmt, e.g. 100 becomes "+0100]".
     */
    private static final DecimalFormat dfmt = new DecimalFormat("0000]");
    static {
        dfmt.setPositivePrefix("+");
        dfmt.setNegativePrefix("-");
    }

    /**
     * the default format pattern.
     */
    public static final String DEFAULT_FORMAT =
            "%h %l %u %t \"%r\" %s %b \"%{Referer}i\" \"%{User-Agent}i\"";

    private Formatter formatter;
    private Appender logAppender;

    /**
     * Creates a new access logger.
     */
    public AccessLogger(Appender appender, String format) {
        this.appender = appender;
        this.formatter = createFormatter(format);
    }

    /**
     * Creates a new access logger.
     */
    public AccessLogger(Appender appender) {
        this(appender, DEFAULT_FORMAT);
    }

    /**
     * Creates a new access logger.
     */
    public AccessLogger(LogFile lf) throws IOException {
        // Only this constructor creates its own appender. It is kept in logAppender so that stop()
        // can close it.
        this.logAppender = createFileAppender(lf);
        this.appender = logAppender;
        this.formatter = createFormatter(lf.getPattern());
    }

    /**
     * Returns a formatter for a given pattern (factory method).
     * @param pattern the pattern
     * @return the formatter instance
     */
    protected Formatter createFormatter(String pattern) {
        return new CompositeFormatter(pattern);
    }

    /**
     * Starts this access logger.
     */
    public void start() {
        Thread t = new Thread(this, "AccessLogger");
        // A daemon thread does not keep the JVM running, so entries still queued at exit are not
        // written.
        t.setDaemon(true);
        t.start();
    }

    /**
     * Stops this access logger.
     */
    public void stop() {
        accesses.close();
        // Only the appender created from a LogFile is closed here. An appender passed to the other
        // constructors is left to its owner.
        if (logAppender != null) {
            logAppender.close();
        }
    }

    /**
     * Logs an access.
     * @param requestURI the request URI
     * @param req the request
     * @param res the response
     */
    public void logAccess(String requestURI, RequestImpl req, ResponseImpl res) {
        // Formatting runs on the caller's thread while request and response are still being
        // handled. Only the finished line is queued, and run() writes it later.
        accesses.enqueue(formatter.format(requestURI, req, res));
    }

    /**
     * Returns the log time representation of a given date.
     * @param date the date
     * @return the string representation
     */
    protected String logTime(Date date) {
        StringBuffer logTime = new StringBuffer();
        // SimpleDateFormat keeps mutable state and this instance is static and shared, so
        // formatting on it is serialized.
        synchronized (accessLogDateFmt) {
            logTime.append(accessLogDateFmt.format(date));
        }
        int tzOffset = getTimezoneOffset(date);
        // calculate GMT offset in minutes
        tzOffset /= 60000;
        // express GMT offset as an "hour" and "minute" number
        tzOffset = (tzOffset / 60) * 100 + (tzOffset % 60);
        // Integer division truncates toward zero, so both parts keep the sign: +330 minutes gives
        // 530 and prints "+0530]", and -330 gives -530 and prints "-0530]".
        logTime.append(dfmt.format(tzOffset));
        return logTime.toString();
    }

    /**
     * Returns the timezone offset of a given date (including DST offset).
     * @param d the date
     * @return the timezone offset
     */
    protected static int getTimezoneOffset(Date d) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(d);
        return cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET);
    }

    /**
     * Creates a new file appender.
     * @param lf log file configuration
     * @return new file appender
     * @throws IOException if the appender cannot be opened
     */
    private final RollingFileAppender createFileAppender(LogFile lf)
            throws IOException {
        // resolve log file
        File logFile = Server.getAbsolutePath(lf.getFilename());
        // make parent dirs
        logFile.getParentFile().mkdirs();
        // create rolling file appender
        RollingFileAppender logAppender;
        try {
            logAppender = new RollingFileAppender(
                new Layout(),
                logFile.getPath(),
                true);
        } catch (IOException ioe) {
            // Rethrows with the resolved path so that the failing file is named in the message.
            throw new IOException(MessageFormat.format("unable to open log file {0}: {1}", logFile.getPath(), ioe.getMessage()));
        }
        logAppender.setMaxBackupIndex(lf.getMaxBackupIndex());
        logAppender.setMaxFileSize(lf.getMaxFileSize());
        return logAppender;
    }

    public final void run() {
        try {
            while (true) {
                // Blocks until an entry is available. The loop ends only when an
                // InterruptedException escapes, which also ends the thread.
                String s = (String) accesses.dequeue();
                // No fully qualified class name and no throwable are given. Layout renders only
                // the message, which already ends with a newline.
                appender.doAppend(new LoggingEvent(
                        null,
                        category,
                        Level.DEBUG,
                        s,
                        null));
            }
        } catch (InterruptedException e) {
            // shutdown
        }
    }

    /**
     * log4j's Category constructor is protected, so a subclass is needed to build the category
     * attached to each event.
     */
    class Category extends org.apache.log4j.Category {
        /**
         * Creates a new category.
         * @param name the name
         */
        public Category(String name) {
            super(name);
        }
    }
    interface Formatter {
        String format(String requestURI, RequestImpl req, ResponseImpl res);
    }

    /**
     * Writes the message as it is, with no timestamp, level or line separator of its own.
     * CompositeFormatter appends the newline.
     */
    class Layout extends org.apache.log4j.Layout {
        public String format(LoggingEvent e) {
            return e.getRenderedMessage();
        }
        public boolean ignoresThrowable() {
            return true;
        }
        public void activateOptions() {
        }
    }
    class LiteralFormatter implements Formatter {
        private final String literal;
        /**
         * Creates a new formatter.
         * @param literal the literal to return when formatting
         */
        public LiteralFormatter(String literal) {
            this.literal = literal;
        }
        public String format(String requestURI, RequestImpl req, ResponseImpl res) {
            return literal;
        }
    }
    /**
     * <code>DirectiveFormatter</code> implements a formatter that
     * formats a directive.
     */
    class DirectiveFormatter implements Formatter {
        private final char ch;
        private final String attribute;
        /**
         * Creates a new formatter with the given parameter.
         * @param ch the unique character for the type of this formatter
         * @param attribute the attribute (may be null)
         */
        public DirectiveFormatter(char ch, String attribute) {
            this.ch = ch;
            this.attribute = attribute;
        }
        /**
         * Creates a new formatter with the given parameter.
         * @param ch the unique character for the type of this formatter
         */
        public DirectiveFormatter(char ch) {
            this(ch, null);
        }
        public String format(String requestURI, RequestImpl req, ResponseImpl res) {
            switch (ch) {
                case 'h':
                    String s = req.getHeader("x-forwarded-for");
                    if (s != null) {
                        int idx = s.lastIndexOf(' ');
                        if (idx != -1) {
                            s = s.substring(idx + 1);
                        }
                    } else {
                        s = req.getHeader("via");
                        if (s != null) {
                            // check if there is a "received" tag
                            int idx = s.lastIndexOf("received=");
                            if (idx != -1) {
                                idx += "received=".length();
                                s = s.substring(idx);
                            } else {
                                // no "received" tag, ignore 'via' header
                                s = null;
                            }
                        }
                        // Falls back to the socket address when neither header yields a value.
                        if (s == null) {
                            s = req.getRemoteAddr();
                        }
                    }
                    return s;
                case 'u':
                    return req.getRemoteUser();
                case 't':
                    // This is the time of formatting, i.e. when logAccess is called, not when the
                    // request arrived.
                    return logTime(new Date());
                case 'r':
                    // A cq-action header replaces the HTTP method in the request line.
                    String method = req.getHeader("cq-action");
                    if (method == null) {
                        method = req.getMethod();
                    }
                    return new StringBuffer()
                            .append(method)
                            .append(" ")
                            .append(requestURI)
                            .append(" ")
                            .append(req.getProtocol())
                            .toString();
                case 's':
                    return String.valueOf(res.getStatus());
                case 'b':
                    int written = res.getWritten();
                    // Zero bytes written yields null and so prints as "-", as in Common Log
                    // Format.
                    if (written > 0) {
                        return String.valueOf(written);
                    }
                    break;
                case 'i':
                    if (attribute != null) {
                        return req.getHeader(attribute);
                    }
                    break;
                case 'o':
                    if (attribute != null) {
                        return res.getHeader(attribute);
                    }
                    break;
            }
            // Directives not handled above print as "-". This covers %l in DEFAULT_FORMAT and %i
            // or %o without an attribute.
            return null;
        }
    }
    /**
     * <code>CompositeFormatter</code> implements a composite formatter that
     * purely delegates calling <code>format</code> to all contained formatters.
     */
    class CompositeFormatter implements Formatter {

        private static final int PS_START = 0;
        private static final int PS_FORMAT = 1;
        private static final int PS_ATTRIBUTE = 2;
        private static final int PS_ATTRIBUTE_END = 3;

        private final Formatter[] formatters;

        public CompositeFormatter(String pattern) {
            this.formatters = parse(pattern);
        }

        public String format(String requestURI, RequestImpl req, ResponseImpl res) {
            StringBuffer b = new StringBuffer();
            for (int i = 0; i < formatters.length; i++) {
                String value = formatters[i].format(requestURI, req, res);
                // null check
                if (value == null) {
                    // Absent values print as "-", as in Common Log Format.
                    value = "-";
                }
                b.append(value);
            }
            // Layout adds no line separator, so each entry carries its own.
            b.append('\n');
            return b.toString();
        }

        /**
         * Splits the pattern, in order, into literal and directive formatters, e.g. "%h
         * [%{Host}i]" gives directive h, literal " [", directive i with attribute Host, then
         * literal "]".
         */
        private Formatter[] parse(String pattern) {
            ArrayList formatters = new ArrayList();
            String attribute = null;
            char[] chars = pattern.toCharArray();
            int last = 0;
            int state = PS_START;
            for (int i = 0; i < chars.length; i++) {
                char ch = chars[i];
                switch (state) {
                    case PS_START:
                        if (ch == '%') {
                            // create a literal formatter if there are
                            // chars between the last directive and this pos
                            if (i - last > 0) {
                                String literal = pattern.substring(last, i);
                                formatters.add(new LiteralFormatter(literal));
                            }
                            // continue parsing this directive
                            attribute = null;
                            // The character after '%' is the directive letter. "%%" is not an
                            // escape; it becomes a directive that prints "-".
                            state = PS_FORMAT;
                        }
                        break;
                    case PS_FORMAT:
                        // an attribute follows? then recognize it
                        if (ch == '{') {
                            last = i + 1;
                            state = PS_ATTRIBUTE;
                        } else {
                            formatters.add(new DirectiveFormatter(ch));
                            last = i + 1;
                            state = PS_START;
                        }
                        break;
                    case PS_ATTRIBUTE:
                        // attribute end? then remember
                        if (ch == '}') {
                            // An empty "{}" leaves attribute null, so the directive prints "-".
                            if (i - last > 0) {
                                attribute =
                                        pattern.substring(last, i);
                            }
                            state = PS_ATTRIBUTE_END;
                        }
                        break;
                    case PS_ATTRIBUTE_END:
                        // The character right after '}' is the directive letter, as in
                        // "%{Referer}i".
                        formatters.add(new DirectiveFormatter(ch, attribute));
                        last = i + 1;
                        state = PS_START;
                }
            }
            // if we're still in start state but a literal from
            // the last directive to the end of pattern is left,
            // add a formatter for it
            if (state == PS_START &&
                    chars.length - last > 0) {
                // A pattern ending inside a directive, such as "abc%" or "%{Host}", adds nothing
                // for that unfinished directive.
                String literal =
                    pattern.substring(last, chars.length);
                formatters.add(new LiteralFormatter(literal));
            }

            // create array of formatters for better access
            Formatter[] result = new Formatter[formatters.size()];
            formatters.toArray(result);
            return result;
        }
    }
}
