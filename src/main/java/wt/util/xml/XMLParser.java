package wt.util.xml;

import java.io.InputStream;

import org.w3c.dom.Document;

import wt.util.WTException;

public abstract class XMLParser {

    public static XMLParser newXMLParser(String className) throws WTException {
        try {
            return (XMLParser) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | ClassCastException e) {
            throw new WTException(e);
        }
    }

    public Document createDOMDocument(InputStream in) throws WTException {
        return createDOMDocument(in, false);
    }

    public abstract Document createDOMDocument(InputStream in, boolean namespaceAware) throws WTException;
}
