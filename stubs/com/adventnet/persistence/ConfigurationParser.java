/* Replacement for the persistence framework's ConfigurationParser: reads the <configuration name=".." value="..">
   entries (and their <property name=".." value=".."/> children) of persistence-configurations.xml. */
package com.adventnet.persistence;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ConfigurationParser {

    private final Map<String, String> values = new HashMap<>();
    private final Map<String, Properties> props = new HashMap<>();

    public ConfigurationParser(String path) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
        factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
        Document document = factory.newDocumentBuilder().parse(new File(path));
        NodeList configurations = document.getElementsByTagName("configuration");
        for (int i = 0; i < configurations.getLength(); i++) {
            Element configuration = (Element) configurations.item(i);
            String name = configuration.getAttribute("name");
            values.put(name, configuration.getAttribute("value"));
            Properties properties = new Properties();
            NodeList children = configuration.getElementsByTagName("property");
            for (int j = 0; j < children.getLength(); j++) {
                Element property = (Element) children.item(j);
                properties.setProperty(property.getAttribute("name"), property.getAttribute("value"));
            }
            props.put(name, properties);
        }
    }

    /** The value of the named configuration, null when there is none. */
    public String getConfigurationValue(String name) {
        return values.get(name);
    }

    /** The properties of the named configuration (empty when it has none). */
    Properties getConfigurationProps(String name) {
        Properties properties = props.get(name);
        return properties == null ? new Properties() : (Properties) properties.clone();
    }
}
