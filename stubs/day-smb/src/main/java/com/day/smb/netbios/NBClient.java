/* Stand-in for the com.day.smb library of Day Software, which no registry serves: the
   NetBIOS name service client. The NetBIOS network of a Windows domain can't be had here,
   so this one sends nothing: it knows no names, every lookup fails with UnknownNameException. */
package com.day.smb.netbios;

import java.net.InetAddress;

public class NBClient {

    public NBClient() throws NBException {
    }

    /**
     * Would return the hosts that registered {@code name}.
     */
    public InetAddress[] query(Name name) throws NBException {
        throw new UnknownNameException("Name not registered: " + name.getName());
    }

    /**
     * Would return the names registered by {@code host}.
     */
    public NBRecord[] status(InetAddress host) throws NBException {
        throw new UnknownNameException("No names registered by " + host.getHostAddress());
    }

    public void close() {
    }
}
