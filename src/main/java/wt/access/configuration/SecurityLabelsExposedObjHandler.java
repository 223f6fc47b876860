package wt.access.configuration;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import wt.util.WTException;

public class SecurityLabelsExposedObjHandler extends DefaultHandler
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
        String className = attributes.getValue("class");
        if (!"ExposedObject".equals(SecurityLabelsHandler.elementName(localName, qName)) || className == null)
        {
            return;
        }
        try
        {
            configuration.getExposedSecurityLabelsObjects().put(Class.forName(className), SecurityLabelsHandler.isTrue(attributes.getValue("enabled")));
        }
        catch (ClassNotFoundException e)
        {
            throw new SAXException("Exposed security labels object class not found: " + className, e);
        }
    }
}
