package wt.query.template;

import java.io.Reader;
import java.io.StringReader;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.query.qml.DomProcessor;
import wt.query.qml.PrintStreamErrorHandler;
import wt.session.SessionHelper;
import wt.util.WTException;
import wt.util.xml.xslt.DOMXMLSource;
import wt.util.xml.xslt.XMLSource;

public class ReportTemplateHelper
{
    private static final String BYPASS_ACCESS_CONTROL = "bypassAccessControl";

    public static boolean checkAdvancedQueryAccess(WTContainerRef containerRef) throws WTException
    {
        if (containerRef == null) {
            containerRef = WTContainerHelper.service.getExchangeRef();
        }
        return WTContainerHelper.service.isAdministrator(containerRef, SessionHelper.manager.getPrincipal());
    }

    public static boolean getBypassAccessControl(DOMXMLSource qml) throws WTException
    {
        Node node = qml.getNode();
        Element root = node instanceof Document ? ((Document) node).getDocumentElement() : (Element) node;
        return root != null && Boolean.parseBoolean(root.getAttribute(BYPASS_ACCESS_CONTROL));
    }

    public static Reader convertToReader(String xml)
    {
        return new StringReader(xml);
    }

    public static DOMXMLSource convertToDOM(Reader reader) throws WTException
    {
        DomProcessor processor = new DomProcessor();
        processor.parse(new InputSource(reader), new PrintStreamErrorHandler(System.out));
        return processor.getDOMXMLSource();
    }

    public static DOMXMLSource convertToDOM(XMLSource xmlSource) throws WTException
    {
        if (xmlSource instanceof DOMXMLSource) {
            return (DOMXMLSource) xmlSource;
        }
        Source source = xmlSource.getSource();
        if (source instanceof DOMSource) {
            return wrap(((DOMSource) source).getNode());
        }
        try {
            DOMResult result = new DOMResult();
            TransformerFactory.newInstance().newTransformer().transform(source, result);
            return wrap(result.getNode());
        } catch (TransformerException e) {
            throw new WTException(e);
        }
    }

    private static DOMXMLSource wrap(final Node node)
    {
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
