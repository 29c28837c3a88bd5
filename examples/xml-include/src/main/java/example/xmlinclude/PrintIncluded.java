package example.xmlinclude;

import com.day.xml.XmlIncludeStream;

import java.io.FileInputStream;
import java.io.InputStream;

/**
 * Prints the content of the file given on the command line with its
 * <code>&lt;?include name?&gt;</code> instructions expanded.
 */
public class PrintIncluded {

    public static void main(String[] args) throws Exception {
        InputStream in = new XmlIncludeStream(new FileInputStream(args[0]));
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) != -1) {
            System.out.write(buf, 0, n);
        }
        System.out.flush();
        in.close();
    }
}
