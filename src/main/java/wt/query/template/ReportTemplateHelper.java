package wt.query.template;

import java.io.Reader;
import java.io.StringReader;
import java.net.URL;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.DocumentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributeListImpl;

import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.query.qml.DomProcessor;
import wt.fc.QueryResult;
import wt.query.qml.PrintStreamErrorHandler;
import wt.query.qml.QMLHelper;
import wt.session.SessionHelper;
import wt.util.WTException;
import wt.util.xml.xslt.DOMXMLSource;
import wt.util.xml.xslt.SAXXMLSource;
import wt.util.xml.xslt.XMLSource;

public class ReportTemplateHelper
{
    public static final int BATCH_SIZE = 1000;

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
        Node node = node(qml);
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

    public static SAXXMLSource convertToSAX(XMLSource xmlSource) throws WTException
    {
        if (xmlSource instanceof SAXXMLSource) {
            return (SAXXMLSource) xmlSource;
        }
        final Node node = node(convertToDOM(xmlSource));
        return new SAXXMLSource()
        {
            public void produceEvents(DocumentHandler handler) throws SAXException
            {
                produceNodeEvents(node, handler);
            }

            public String getBaseURI()
            {
                return null;
            }
        };
    }

    private static void produceNodeEvents(Node node, DocumentHandler handler) throws SAXException
    {
        if (node.getNodeType() == Node.ELEMENT_NODE) {
            AttributeListImpl attributes = new AttributeListImpl();
            NamedNodeMap map = node.getAttributes();
            for (int i = 0; i < map.getLength(); i++) {
                attributes.addAttribute(map.item(i).getNodeName(), "CDATA", map.item(i).getNodeValue());
            }
            handler.startElement(node.getNodeName(), attributes);
        } else if (node.getNodeType() == Node.TEXT_NODE || node.getNodeType() == Node.CDATA_SECTION_NODE) {
            char[] chars = node.getNodeValue().toCharArray();
            handler.characters(chars, 0, chars.length);
        }
        for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
            produceNodeEvents(child, handler);
        }
        if (node.getNodeType() == Node.ELEMENT_NODE) {
            handler.endElement(node.getNodeName());
        }
    }

    public static XSLSpec getXSLSpec(ReportTemplate reportTemplate, Hashtable parameters) throws WTException
    {
        String format = (parameters == null) ? null : (String) parameters.get("format");
        if ("formatDelegate".equals(format)) {
            return new DelegationXSLSpec((String) parameters.get("delegateName"));
        }
        if ("formatCustom".equals(format)) {
            String name = (String) parameters.get("xsl1");
            URL url = ReportTemplateHelper.class.getClassLoader().getResource(name);
            if (url == null) {
                throw new WTException("No stylesheet " + name);
            }
            return new URLXSLSpec(url);
        }
        if (reportTemplate == null) {
            throw new WTException("No report format " + format);
        }
        return reportTemplate.getXSLSpec();
    }

    public static Hashtable buildParameterTemplates(XMLSource qml) throws WTException
    {
        return new Hashtable(QMLHelper.getParameters(document(node(convertToDOM(qml)))));
    }

    public static Hashtable buildParameterMap(Hashtable parameterTemplates, Hashtable parameters, boolean keepOtherParameters)
    {
        Hashtable map = new Hashtable();
        if (keepOtherParameters && parameters != null) {
            map.putAll(parameters);
        }
        for (Iterator it = parameterTemplates.entrySet().iterator(); it.hasNext();) {
            Map.Entry template = (Map.Entry) it.next();
            Object value = (parameters == null) ? null : parameters.get(template.getKey());
            if (value == null || "".equals(value)) {
                value = template.getValue();
            }
            if (value == null || "".equals(value)) {
                map.remove(template.getKey());
            } else {
                map.put(template.getKey(), value);
            }
        }
        return map;
    }

    public static QueryResult generateResults(ReportTemplate reportTemplate, Hashtable parameters, Locale locale) throws WTException
    {
        return QMLHelper.buildQuery(document(node(convertToDOM(reportTemplate.getXMLSource()))), parameters).execute(null);
    }

    private static Node node(DOMXMLSource dom) throws WTException
    {
        try {
            return dom.getNode();
        } catch (SAXException e) {
            throw new WTException(e);
        }
    }

    private static Document document(Node node)
    {
        return (node instanceof Document) ? (Document) node : node.getOwnerDocument();
    }
}
