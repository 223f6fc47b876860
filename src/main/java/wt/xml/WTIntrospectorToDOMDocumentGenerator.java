package wt.xml;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;

import wt.util.xml.XMLMechanismException;

public class WTIntrospectorToDOMDocumentGenerator extends DOMDocumentGenerator {

    public Document createDOMDocument() throws XMLMechanismException {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        } catch (ParserConfigurationException e) {
            throw new XMLMechanismException(e);
        }
    }
}
