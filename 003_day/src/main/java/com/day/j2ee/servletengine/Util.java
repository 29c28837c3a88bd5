package com.day.j2ee.servletengine;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TimeZone;

import javax.servlet.ServletException;
import javax.servlet.http.Cookie;

/**
 * Helpers of the servlet engine: parsing of cookies, dates, query strings
 * and Accept-Language headers, formatting of dates and cookies, files.
 */
class Util {

    /** HTTP date formats: RFC 1123, RFC 1036, ANSI C asctime() */
    private static final SimpleDateFormat[] DATE_FORMATS = {
        new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US),
        new SimpleDateFormat("EEEE, dd-MMM-yy HH:mm:ss zzz", Locale.US),
        new SimpleDateFormat("EEE MMM d HH:mm:ss yyyy", Locale.US)
    };

    static {
        for (int i = 0; i < DATE_FORMATS.length; i++) {
            DATE_FORMATS[i].setTimeZone(TimeZone.getTimeZone("GMT"));
        }
    }

    private Util() {
    }

    /**
     * Parses the value of a Cookie request header and adds the cookies to
     * the list. Attributes (<code>$Version</code>, <code>$Path</code>, ...)
     * are skipped, quoted values unquoted. A cookie whose name the servlet
     * API does not allow is left out.
     *
     * @param data the header value as ISO-8859-1 bytes
     * @param cookies the list of {@link Cookie}s to add to
     */
    public static void parseCookies(byte[] data, List cookies) {
        String header;
        try {
            header = new String(data, "8859_1");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalArgumentException(e.getMessage());
        }
        StringTokenizer tokens = new StringTokenizer(header, ";,");
        while (tokens.hasMoreTokens()) {
            String token = tokens.nextToken();
            int eq = token.indexOf('=');
            String name = (eq < 0 ? token : token.substring(0, eq)).trim();
            String value = eq < 0 ? "" : token.substring(eq + 1).trim();
            if (name.length() == 0 || name.startsWith("$")) {
                continue;
            }
            if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
                value = value.substring(1, value.length() - 1);
            }
            try {
                cookies.add(new Cookie(name, value));
            } catch (IllegalArgumentException e) {
                // name not allowed by the servlet API
            }
        }
    }

    /**
     * Parses an HTTP date.
     *
     * @throws IllegalArgumentException if the value is no HTTP date
     */
    public static Date parse(String value) {
        synchronized (DATE_FORMATS) {
            for (int i = 0; i < DATE_FORMATS.length; i++) {
                try {
                    return DATE_FORMATS[i].parse(value.trim());
                } catch (ParseException e) {
                    // try next format
                }
            }
        }
        throw new IllegalArgumentException("Not a date: " + value);
    }

    /**
     * Formats the date as HTTP date (RFC 1123).
     */
    public static String dateToString(Date date) {
        synchronized (DATE_FORMATS) {
            return DATE_FORMATS[0].format(date);
        }
    }

    /**
     * Parses URL encoded parameters (<code>a=1&amp;b=2</code>) and adds them
     * to the map of parameter names to <code>String[]</code> values.
     *
     * @param data the URL encoded parameters
     * @param encoding the encoding of the decoded bytes
     * @param parameters the map to add to
     * @param prepend if <code>true</code>, the new values of a parameter are
     *        put before its existing values (parameters of a forward or include)
     * @param maxCount the maximum number of parameters, -1 for no limit
     * @throws IllegalArgumentException if there are more parameters than allowed
     */
    public static void parseQueryString(byte[] data, String encoding,
            Map parameters, boolean prepend, int maxCount)
            throws UnsupportedEncodingException {
        int count = 0;
        int start = 0;
        while (start <= data.length) {
            int end = start;
            while (end < data.length && data[end] != '&') {
                end++;
            }
            if (end > start) {
                if (maxCount >= 0 && ++count > maxCount) {
                    throw new IllegalArgumentException("More than " + maxCount + " parameters");
                }
                int eq = start;
                while (eq < end && data[eq] != '=') {
                    eq++;
                }
                String name = decode(data, start, eq, encoding);
                String value = eq < end ? decode(data, eq + 1, end, encoding) : "";
                String[] old = (String[]) parameters.get(name);
                String[] values;
                if (old == null) {
                    values = new String[] { value };
                } else {
                    values = new String[old.length + 1];
                    System.arraycopy(old, 0, values, prepend ? 1 : 0, old.length);
                    values[prepend ? 0 : old.length] = value;
                }
                parameters.put(name, values);
            }
            start = end + 1;
        }
    }

    /** URL decodes the bytes (<code>+</code> and <code>%XX</code>). */
    private static String decode(byte[] data, int start, int end, String encoding)
            throws UnsupportedEncodingException {
        ByteArrayOutputStream out = new ByteArrayOutputStream(end - start);
        for (int i = start; i < end; i++) {
            byte b = data[i];
            if (b == '+') {
                b = ' ';
            } else if (b == '%' && i + 2 < end
                    && Character.digit((char) data[i + 1], 16) >= 0
                    && Character.digit((char) data[i + 2], 16) >= 0) {
                b = (byte) (Character.digit((char) data[i + 1], 16) * 16
                        + Character.digit((char) data[i + 2], 16));
                i += 2;
            }
            out.write(b);
        }
        return new String(out.toByteArray(), encoding);
    }

    /**
     * A language of an Accept-Language header: primary tag (language) and
     * subtag (country, empty if none), with its quality.
     */
    public static class LanguageTag {

        public final String primary;

        public final String subtag;

        public final float quality;

        public LanguageTag(String primary, String subtag, float quality) {
            this.primary = primary;
            this.subtag = subtag;
            this.quality = quality;
        }
    }

    /**
     * Parses an Accept-Language header into its languages, highest quality
     * first. The wildcard <code>*</code> and languages of quality 0 are left out.
     *
     * @throws IllegalArgumentException if a quality is no number
     */
    public static LanguageTag[] parseAcceptLanguage(String header) {
        List tags = new ArrayList();
        StringTokenizer tokens = new StringTokenizer(header, ",");
        while (tokens.hasMoreTokens()) {
            String token = tokens.nextToken().trim();
            float quality = 1;
            int semi = token.indexOf(';');
            if (semi >= 0) {
                String param = token.substring(semi + 1).trim();
                token = token.substring(0, semi).trim();
                if (param.startsWith("q=")) {
                    quality = Float.parseFloat(param.substring(2).trim());
                }
            }
            if (token.length() == 0 || token.equals("*") || quality <= 0) {
                continue;
            }
            int dash = token.indexOf('-');
            if (dash < 0) {
                tags.add(new LanguageTag(token, "", quality));
            } else {
                tags.add(new LanguageTag(token.substring(0, dash),
                        token.substring(dash + 1), quality));
            }
        }
        LanguageTag[] result = (LanguageTag[]) tags.toArray(new LanguageTag[tags.size()]);
        // stable sort keeps the header order for equal qualities
        Arrays.sort(result, new Comparator() {
            public int compare(Object o1, Object o2) {
                return Float.compare(((LanguageTag) o2).quality, ((LanguageTag) o1).quality);
            }
        });
        return result;
    }

    /**
     * Returns the innermost root cause of nested servlet exceptions.
     */
    public static Throwable getRootCause(Throwable t) {
        while (t instanceof ServletException
                && ((ServletException) t).getRootCause() != null) {
            t = ((ServletException) t).getRootCause();
        }
        return t;
    }

    /**
     * Returns the response header name for the cookie: Set-Cookie2 for
     * version 1 cookies (RFC 2965), Set-Cookie for others.
     */
    public static String getCookieHeaderName(Cookie cookie) {
        return cookie.getVersion() == 1 ? "Set-Cookie2" : "Set-Cookie";
    }

    /**
     * Returns the response header value for the cookie, without the
     * HttpOnly flag.
     */
    public static String getCookieHeaderValue(Cookie cookie) {
        StringBuffer buf = new StringBuffer();
        boolean v1 = cookie.getVersion() == 1;
        String value = cookie.getValue() == null ? "" : cookie.getValue();
        buf.append(cookie.getName()).append('=');
        buf.append(v1 ? "\"" + value + "\"" : value);
        if (v1) {
            buf.append("; Version=1");
            if (cookie.getComment() != null) {
                buf.append("; Comment=\"").append(cookie.getComment()).append('"');
            }
        }
        if (cookie.getDomain() != null) {
            buf.append("; Domain=").append(cookie.getDomain());
        }
        if (cookie.getMaxAge() >= 0) {
            if (v1) {
                buf.append("; Max-Age=").append(cookie.getMaxAge());
            } else {
                long expires = System.currentTimeMillis() + cookie.getMaxAge() * 1000L;
                buf.append("; Expires=").append(dateToString(
                        new Date(cookie.getMaxAge() == 0 ? 0 : expires)));
            }
        }
        if (cookie.getPath() != null) {
            buf.append("; Path=").append(cookie.getPath());
        }
        if (cookie.getSecure()) {
            buf.append("; Secure");
        }
        return buf.toString();
    }

    /**
     * Returns <code>true</code> if the cookie is to be sent with the
     * HttpOnly flag.
     */
    public static boolean cookieIsHttpOnly(Cookie cookie) {
        return cookie instanceof Cookie3 && ((Cookie3) cookie).getHttpOnly();
    }

    /**
     * Removes the directory with all its content.
     *
     * @return <code>true</code> if everything was removed
     */
    public static boolean rmdir(File dir) {
        return com.day.j2ee.server.Util.rmdir(dir);
    }

    /**
     * Removes the content of the directory.
     */
    public static void clean(File dir) {
        com.day.j2ee.server.Util.clean(dir);
    }

    /**
     * Copies the stream to the other, leaving both open.
     */
    public static void spool(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int len;
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
    }

    /**
     * Copies the reader to the writer, leaving both open.
     */
    public static void spool(Reader in, Writer out) throws IOException {
        char[] buffer = new char[8192];
        int len;
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
    }
}
