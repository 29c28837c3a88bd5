/*
 * Holds the ordered welcome-file names of a welcome-file-list element and maps them to and from
 * XML.
 */
package com.day.j2ee.config;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;
import org.jdom.Namespace;

public class WelcomeFileList extends DefaultSerializable {

    private static final String ELEMENT_WELCOME_FILE = "welcome-file";

    private List welcomeFiles = new ArrayList();

    /**
     * Reads only welcome-file children in the element's own namespace, storing each one's trimmed
     * text in document order.
     */
    public void read(Element element) {
        // retrieve namespace for this element
        Namespace ns = element.getNamespace();
        
        // unmarshal welcomeFiles
        for (Iterator iter = element.getChildren(ELEMENT_WELCOME_FILE, ns).iterator(); iter.hasNext();) {
            Element welcomeFile = (Element) iter.next();
            welcomeFiles.add(welcomeFile.getTextTrim());
        }
    }

    public void write(Element element) {
        // marshal welcomeFiles
        for (Iterator iter = welcomeFiles.iterator(); iter.hasNext();) {
            String welcomeFile = (String) iter.next();
            // Writes one welcome-file child per stored string, in list order.
            setValue(element, ELEMENT_WELCOME_FILE, welcomeFile);
        }
    }

    public List getWelcomeFiles() {
        // Returns the live list, so changes to it show up in the next write.
        return welcomeFiles;
    }

    public void setWelcomeFiles(List welcomeFiles) {
        this.welcomeFiles = welcomeFiles;
    }
}
