package wt.query.qml;

import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Source;
import javax.xml.transform.dom.DOMSource;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import wt.util.xml.xslt.DOMXMLSource;

public class DomProcessor
{
    private Document document;

    public void parse(InputSource input) throws QMLException
    {
        parse(input, null);
    }

    public void parse(InputSource input, ErrorHandler errorHandler) throws QMLException
    {
        try
        {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            DocumentBuilder builder = factory.newDocumentBuilder();
            if (errorHandler != null)
            {
                builder.setErrorHandler(errorHandler);
            }
            document = builder.parse(input);
        }
        catch (ParserConfigurationException | SAXException | IOException e)
        {
            throw new QMLException(e);
        }
    }

    public Document getDocument()
    {
        return document;
    }

    public DOMXMLSource getDOMXMLSource()
    {
        final Node node = document;
        return new DOMXMLSource()
        {
            public Node getNode()
            {
                return node;
            }

            public Source getSource()
            {
                return new DOMSource(node);
            }
        };
    }
}
