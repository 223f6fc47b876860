package wt.access.configuration;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import wt.type.TypedUtility;
import wt.util.WTException;

public class SecurityLabelsDownloadAckTypesHandler extends DefaultHandler
{
    private SecurityLabelsConfiguration configuration;

    @Override
    public void startDocument() throws SAXException
    {
        try
        {
            configuration = SecurityLabelsConfiguration.getSecurityLabelsConfiguration();
        }
        catch (WTException e)
        {
            throw new SAXException(e);
        }
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
    {
        String typeName = attributes.getValue("name");
        if (!"Type".equals(SecurityLabelsHandler.elementName(localName, qName)) || typeName == null)
        {
            return;
        }
        configuration.getDownloadAcknowledgementTypes().put(TypedUtility.getTypeIdentifier(typeName), Boolean.TRUE);
    }
}
