/* Stand-in for the com.day.smb library of Day Software (SMB client, NetBIOS, NTLM messages),
   which no registry serves: the error of an SMB exchange or of reading an NTLM message. */
package com.day.smb;

import java.io.IOException;

public class SmbException extends IOException {

    public SmbException(String message) {
        super(message);
    }
}
