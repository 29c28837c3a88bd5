/* Stand-in for Adobe's native XMPFilesProcessor executable, which can't be had here: an NComm host
   (the project's Host) that answers extractXMP and injectXMP by finding the <?xpacket?> packet in the file. */
package xmpfilesprocessor;

import com.adobe.versioncue.internal.nativecomm.host.Host;
import com.adobe.versioncue.internal.nativecomm.io.SocketConnection;
import com.adobe.versioncue.nativecomm.NativeCommException;
import com.adobe.versioncue.nativecomm.host.IClient;
import com.adobe.versioncue.nativecomm.host.IHostDelegate;
import com.adobe.versioncue.nativecomm.host.INCommHost;
import com.adobe.versioncue.nativecomm.host.IRequest;
import com.adobe.versioncue.nativecomm.msg.NCData;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Launched by NComm (see SocketConnection), or started by hand for a client's debug port:
 * <code>java -cp ... xmpfilesprocessor.XMPFilesProcessor -ncommlisten &lt;port&gt;</code>.
 */
public class XMPFilesProcessor implements IHostDelegate {

    public static void main(String[] args) throws Exception {
        SocketConnection.serve(new Host(new XMPFilesProcessor()), args);
    }

    public void execute(INCommHost host, IRequest request) throws NativeCommException {
        try {
            if (request.call().equals("extractXMP")) {
                byte[] file = Files.readAllBytes(new File(request.params().getString("source")).toPath());
                int[] packet = findPacket(file);
                if (packet != null)
                    request.results().put("xmp", new NCData(file, packet[0], packet[1] - packet[0]));

            } else if (request.call().equals("injectXMP")) {
                File dest = new File(request.params().getString("destination"));
                byte[] file = Files.readAllBytes(dest.toPath());
                int[] packet = findPacket(file);
                if (packet == null)
                    packet = new int[] { file.length, file.length };
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                out.write(file, 0, packet[0]);
                out.write(request.params().getByteArray("xmp"));
                out.write(file, packet[1], file.length - packet[1]);
                Files.write(dest.toPath(), out.toByteArray());

            } else {
                request.fail("unknownCall", request.call());
            }
        } catch (IOException ioex) {
            request.fail("fileError", ioex.toString());
        }
    }

    /** Start and end of the packet, from "<?xpacket begin=" to the end of the "<?xpacket end=...?>" PI. */
    static int[] findPacket(byte[] file) {
        String s = new String(file, StandardCharsets.ISO_8859_1);
        int begin = s.indexOf("<?xpacket begin=");
        int end = (begin < 0) ? -1 : s.indexOf("<?xpacket end=", begin);
        end = (end < 0) ? -1 : s.indexOf("?>", end);
        return (end < 0) ? null : new int[] { begin, end + 2 };
    }

    public void clientConnected(INCommHost host, IClient client) {
    }

    public void clientDisconnected(INCommHost host, IClient client) {
    }

    public void ncommError(INCommHost host, Throwable error) {
        System.err.println("XMPFilesProcessor: " + error);
    }
}
