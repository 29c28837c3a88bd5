package com.day.j2ee.servletengine;

import java.io.File;
import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The <code>CommandLineArgs</code> class extracts the valid command line
 * options and arguments from the command line arguments given to the Servlet
 * Engine in its <code>main</code> method.
 */
class CommandLineArgs implements Constants {

    private static final Logger SEL =
        LoggerFactory.getLogger("servletengine");

    private String address;
    private int port;
    private String contextDir;
    /**
     * -1 means no level was given; getLogLevel turns it into null.
     */
    private int logLevel = -1;
    private final ArrayList files = new ArrayList();

    /**
     * Indexed by the numeric -l value, so only 0 to 5 are accepted.
     */
    private static final String[] logLevels = {
        "FATAL", "ERROR", "WARN", "INFO", "DEBUG", "TRACE"
    };

    public static CommandLineArgs parseArgs(String[] args) {
        CommandLineArgs cmdLineArgs = new CommandLineArgs();
        cmdLineArgs.parseInternal(args);
        return cmdLineArgs;
    }

    /**
     * Parses command line args.
     */
    protected void parseInternal(String[] args) {
        boolean noMoreOptions = false;
        int argc = 0;

        while (argc < args.length) {
            final String arg = args[argc++];
            if (noMoreOptions) {
                addFile(arg);
                continue;
            }
            if (arg.startsWith("-")) {
                // An option longer than two characters is warned about but still dispatched on its
                // second character, so "-cfoo" acts as "-c". A lone "-" is skipped.
                if (arg.length() != 2) {
                    SEL.warn("Missing option name");
                    if (arg.length() == 1) {
                        continue;
                    }
                }
                // the end of the options takes no value
                final String value = (argc<args.length && arg.charAt(1) != '-') ? args[argc++] : null;
                switch (arg.charAt(1)) {
                // deprecated parameter to specify context directory
                case 'd':
                    SEL.info("The -d command line parameter is deprecated: use -c instead.");
                    break;

                // transmit the context directory
                case 'c':
                    if (value == null) {
                        SEL.warn("Missing directory value");
                    } else {
                        contextDir = value;
                    }
                    break;

                // bind to the address passed as value
                case 'a':
                    if (value == null) {
                        SEL.warn("Missing address value");
                    } else {
                        address = value;
                    }
                    break;

                // listen at the port passed as value
                case 'p':
                    if (value == null) {
                        SEL.warn("Missing port value");
                    } else {
                        try {
                            port = Integer.parseInt(value);
                        } catch (RuntimeException ex) {
                            SEL.warn("Bad port: " + value);
                        }
                    }
                    break;

                case 'l':
                    if (value == null) {
                        SEL.warn("Missing log level value");
                    } else {
                        try {
                            logLevel = Integer.parseInt(value);
                            // Only 0 to 5 are valid. Anything else is reset to -1 so getLogLevel
                            // still returns null.
                            if (logLevel < 0 || logLevel > 5) {
                                logLevel = -1;
                                SEL.warn("Bad log level: " + value);
                            }
                        } catch (RuntimeException ex) {
                            SEL.warn("Bad log level: " + value);
                        }
                    }
                    break;

                // "--" ends option parsing; every later argument becomes a file, even if it starts
                // with "-".
                case '-':
                    noMoreOptions = true;
                    break;

                case 'X':
                    // ignore -X options
                    break;
                default:
                    SEL.warn("Unrecognized option " + arg);
                    break;
                }
            } else {
                // no more options after the first file name
                noMoreOptions = true;

                addFile(arg);
            }
        }
    }

    private void addFile(String s) {
        files.add(new File(s));
    }

    /**
     * Returns the address from the command line. If no value has been given
     * on the command line, this method returns <code>null</code>.
     */
    public String getAddress() {
        return address;
    }

    /**
     * Returns the port from the command line. If no value has been given
     * on the command line, this method returns 0.
     */
    public int getPort() {
        return port;
    }

    /**
     * Returns the context directory specified on the command line (option
     * <code>-c</code>).
     */
    public String getContextDir() {
        return contextDir;
    }

    /**
     * Returns the log level from the command line. The log level is an integer
     * between the value <code>0</code> being the fatal level and the
     * value of <code>5</code> being the trace level. If no log level was
     * specified on the command line, this method returns <code>null</code>.
     */
    public String getLogLevel() {
        return logLevel == -1 ? null : logLevels[logLevel];
    }

    /**
     * Files come back in command line order; the array is empty when none were given.
     */
    public File[] getFiles() {
        File[] result = new File[files.size()];
        files.toArray(result);
        return result;
    }
}
