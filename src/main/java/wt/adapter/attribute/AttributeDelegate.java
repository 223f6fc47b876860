package wt.adapter.attribute;

import java.util.Locale;
import java.util.Properties;

import wt.util.WTException;

public interface AttributeDelegate {

    public String getObjectAttributeValueString(Object object, String attributeName, Locale locale, Properties properties) throws WTException;

    public void setObjectAttributeValueString(Object object, String attributeName, String value, Locale locale, Properties properties) throws WTException;
}
