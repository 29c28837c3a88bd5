/*
 * Point in time held as milliseconds since the epoch. Equality and hash depend only on that
 * number, and toString uses Date's format in the default time zone.
 */
package com.adobe.versioncue.nativecomm.msg;

import java.util.Date;

public final class NCDate extends NCType {

    private final long millis;

    public NCDate(long millis) {
        this.millis = millis;
    }

    public int getType() {
        return 9;
    }

    public long millis() {
        return millis;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof NCDate && millis == ((NCDate) o).millis;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(millis);
    }

    @Override
    public String toString() {
        return new Date(millis).toString();
    }
}
