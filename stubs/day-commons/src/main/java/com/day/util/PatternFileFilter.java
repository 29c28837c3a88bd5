/* Stand-in for the com.day.util library of Day Software, which no registry serves:
   what the CQSE servlet engine (003_day) calls. */
package com.day.util;

import java.io.File;
import java.io.FileFilter;
import java.util.regex.Pattern;

/**
 * Accepts the files whose name matches a pattern in which '*' stands for any characters, e.g. "*.jar".
 */
public class PatternFileFilter implements FileFilter {

    private final Pattern pattern;

    public PatternFileFilter(String pattern) {
        StringBuffer regex = new StringBuffer();
        String[] parts = pattern.split("\\*", -1);
        for (int i = 0; i < parts.length; i++) {
            if (i > 0) {
                regex.append(".*");
            }
            regex.append(Pattern.quote(parts[i]));
        }
        this.pattern = Pattern.compile(regex.toString());
    }

    public boolean accept(File file) {
        return pattern.matcher(file.getName()).matches();
    }
}
