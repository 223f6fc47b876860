package wt.util.xml.jaxp;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.SAXParserFactory;

public class JAXPFactories {

    public SAXParserFactory getSAXParserFactory() {
        return SAXParserFactory.newInstance();
    }

    public DocumentBuilderFactory getDocumentBuilderFactory() {
        return DocumentBuilderFactory.newInstance();
    }
}
