/* Stand-in for the com.day.smb library of Day Software, which no registry serves:
   a NetBIOS name or host that no one answers for. */
package com.day.smb.netbios;

public class UnknownNameException extends NBException {

    public UnknownNameException(String message) {
        super(message);
    }
}
