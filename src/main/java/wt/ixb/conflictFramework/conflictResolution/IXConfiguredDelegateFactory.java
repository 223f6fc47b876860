package wt.ixb.conflictFramework.conflictResolution;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import wt.util.WTProperties;

public class IXConfiguredDelegateFactory
{
    private static final String CONFIG_FILE_PROPERTY = "wt.ixb.conflictResolution.configFile";

    private static final String CONFIG_FILE = "registry" + File.separator + "ixb" + File.separator + "conflict_resolution.xml";

    public static Object getDelegate(String configName, String id)
    throws Exception
    {
        WTProperties properties = WTProperties.getLocalProperties();
        String fileName = properties.getProperty(CONFIG_FILE_PROPERTY,
            properties.getProperty("wt.codebase.location") + File.separator + CONFIG_FILE);
        Document document;
        try (InputStream in = new FileInputStream(fileName))
        {
            document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
        }
        NodeList configs = document.getElementsByTagName(configName);
        for (int i = 0; i < configs.getLength(); i++)
        {
            Map map = new HashMap();
            for (Node node = configs.item(i).getFirstChild(); node != null; node = node.getNextSibling())
            {
                if (node.getNodeType() == Node.ELEMENT_NODE)
                    map.put(node.getNodeName(), node.getTextContent().trim());
            }
            if (id.equals(map.get("id")))
            {
                Object delegate = Class.forName((String) map.get("class")).getDeclaredConstructor().newInstance();
                if (delegate instanceof IXConflictResolverIfc)
                    ((IXConflictResolverIfc) delegate).init(map);
                return delegate;
            }
        }
        return null;
    }
}
