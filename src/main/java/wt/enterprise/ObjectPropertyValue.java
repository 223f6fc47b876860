package wt.enterprise;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;

import org.apache.log4j.Logger;

import wt.fc.EnumeratedType;
import wt.log4j.LogR;
import wt.util.LocalizableMessage;
import wt.util.ThrowableUtils;
import wt.util.WTException;
import wt.util.WTStandardDateFormat;

public class ObjectPropertyValue {

    private static final Logger logger = LogR.getLogger(ObjectPropertyValue.class.getName());

    public static Method getGetterMethod(String attributeName, Object object) {
        try {
            for (PropertyDescriptor descriptor : Introspector.getBeanInfo(object.getClass()).getPropertyDescriptors()) {
                if (descriptor.getName().equals(attributeName))
                    return descriptor.getReadMethod();
            }
        } catch (IntrospectionException e) {
            logger.error("Properties of " + object.getClass().getName() + " could not be read", e);
        }
        return null;
    }

    public String objectPropertyValueString(Object object, String attributeName, Properties displayProperties, Locale locale) throws WTException {
        Method getter = getGetterMethod(attributeName, object);
        if (getter == null)
            return "";
        Object value;
        try {
            value = getter.invoke(object);
        } catch (IllegalAccessException | InvocationTargetException e) {
            throw new WTException(ThrowableUtils.unwrapAndRethrowVirtualMachineErrors(e));
        }
        if (value == null)
            return "";
        if (value instanceof LocalizableMessage)
            return ((LocalizableMessage) value).getLocalizedMessage(locale);
        if (value instanceof EnumeratedType)
            return ((EnumeratedType) value).getDisplay(locale);
        if (value instanceof Date)
            return WTStandardDateFormat.format((Date) value, 3, locale);
        return value.toString();
    }
}
