package wt.query.template;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.DocumentHandler;
import org.xml.sax.SAXException;

import wt.util.xml.xslt.SAXXMLSource;

public class CompositeSAXSource implements SAXXMLSource
{
    private final String rootTagName;

    private final List<SAXXMLSource> components = new ArrayList<SAXXMLSource>();

    public CompositeSAXSource(String rootTagName)
    {
        this.rootTagName = rootTagName;
    }

    public void addComponent(SAXXMLSource component)
    {
        components.add(component);
    }

    public void produceEvents(DocumentHandler sh) throws SAXException
    {
        sh.startElement(rootTagName, TableModelSAXSource.EMPTY_ATTRIBUTE_LIST);
        for (SAXXMLSource component : components) {
            component.produceEvents(sh);
        }
        sh.endElement(rootTagName);
    }

    public String getBaseURI()
    {
        return null;
    }
}
