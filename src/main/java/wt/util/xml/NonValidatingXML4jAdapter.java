package wt.util.xml;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

import wt.util.WTException;

public class NonValidatingXML4jAdapter extends XMLParser {

    public Document createDOMDocument(InputStream in, boolean namespaceAware) throws WTException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setValidating(false);
        factory.setNamespaceAware(namespaceAware);
        try {
            try {
                return factory.newDocumentBuilder().parse(in);
            } finally {
                in.close();
            }
        } catch (ParserConfigurationException | SAXException | IOException e) {
            throw new WTException(e);
        }
    }
}
