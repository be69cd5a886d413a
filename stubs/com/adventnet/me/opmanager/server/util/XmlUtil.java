/* Replacement for the server's XML utility: parses a file into a DOM document. */
package com.adventnet.me.opmanager.server.util;

import java.io.File;
import java.io.IOException;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class XmlUtil {

    public static Document parseXML(String path) throws ParserConfigurationException, SAXException, IOException {
        return parseXML(new File(path));
    }

    public static Document parseXML(File file) throws ParserConfigurationException, SAXException, IOException {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
    }
}
