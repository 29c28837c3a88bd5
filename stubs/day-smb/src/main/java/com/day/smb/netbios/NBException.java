/* Stand-in for the com.day.smb library of Day Software, which no registry serves:
   the error of a NetBIOS name service exchange. */
package com.day.smb.netbios;

import java.io.IOException;

public class NBException extends IOException {

    public NBException(String message) {
        super(message);
    }
}
