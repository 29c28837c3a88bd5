/* Stand-in for the com.day.smb library of Day Software, which no registry serves:
   a NetBIOS name with its suffix byte (the service type). */
package com.day.smb.netbios;

public class Name {

    /**
     * The group name under which the master browsers of a subnet register.
     */
    public static final Name BROWSER_GROUP = new Name("\u0001\u0002__MSBROWSE__\u0002", 0x01);

    private final String name;

    private final int suffix;

    public Name(String name, int suffix) {
        this.name = name;
        this.suffix = suffix;
    }

    public String getName() {
        return name;
    }

    public int getSuffix() {
        return suffix;
    }
}
