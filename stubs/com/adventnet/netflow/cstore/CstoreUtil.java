/* Stand-in for NetFlow's CStore utility: the installed CStore version is the newest HighPerf_version
   in <server.dir>/conf/netflow/HighperfVersions.xml, "NA" when there is none. */
package com.adventnet.netflow.cstore;

import com.adventnet.me.opmanager.server.util.XmlUtil;
import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.xml.parsers.ParserConfigurationException;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class CstoreUtil {

    private static final Logger LOGGER = Logger.getLogger(CstoreUtil.class.getName());

    private static final CstoreUtil INSTANCE = new CstoreUtil();

    public static CstoreUtil getInstance() {
        return INSTANCE;
    }

    public String getCstoreVersion() throws ParserConfigurationException, SAXException, IOException {
        File file = Paths.get(System.getProperty("server.dir"), "conf", "netflow", "HighperfVersions.xml").toFile();
        String newest = "NA";
        if (file.exists()) {
            NodeList versions = XmlUtil.parseXML(file).getElementsByTagName("Version");
            long max = Long.MIN_VALUE;
            for (int i = 0; i < versions.getLength(); i++) {
                String value = ((Element) versions.item(i)).getAttribute("HighPerf_version").trim();
                if (!value.isEmpty() && Long.parseLong(value) > max) {
                    max = Long.parseLong(value);
                    newest = value;
                }
            }
        }
        LOGGER.log(Level.INFO, "getCstoreVersion() :: CStore version in {0} :: {1}", new Object[]{file.getAbsolutePath(), newest});
        return newest;
    }
}
