/* Stand-in for the com.day.smb library of Day Software, which no registry serves:
   a name registered by a host, with its NetBIOS flags (0x8000 = group name). */
package com.day.smb.netbios;

public class NBRecord {

    private final Name name;

    private final int flags;

    public NBRecord(Name name, int flags) {
        this.name = name;
        this.flags = flags;
    }

    public Name getName() {
        return name;
    }

    public int getFlags() {
        return flags;
    }
}
