package wt.util.xml.jaxp;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.TransformerFactory;

public class JAXPFactories {

    public SAXParserFactory getSAXParserFactory() {
        return SAXParserFactory.newInstance();
    }

    public DocumentBuilderFactory getDocumentBuilderFactory() {
        return DocumentBuilderFactory.newInstance();
    }

    public TransformerFactory getTransformerFactory() {
        return TransformerFactory.newInstance();
    }
}
