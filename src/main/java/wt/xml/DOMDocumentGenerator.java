package wt.xml;

import org.w3c.dom.Document;

import wt.util.xml.XMLMechanismException;

public abstract class DOMDocumentGenerator {

    public static DOMDocumentGenerator newDOMDocumentGenerator(String className) throws XMLMechanismException {
        try {
            return (DOMDocumentGenerator) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | ClassCastException e) {
            throw new XMLMechanismException(e);
        }
    }

    public abstract Document createDOMDocument() throws XMLMechanismException;
}
