package wt.query;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.util.Locale;

import wt.util.CollationKeyFactory;
import wt.util.WTRuntimeException;

public class QueryCollationKeyFactory extends CollationKeyFactory
{
	private final String attribute;

	public QueryCollationKeyFactory(Locale locale, String attribute)
	{
		super(locale);
		this.attribute = attribute;
	}

	@Override
	public String getCollationString(Object object)
	{
		Object value = object;
		for (String name : attribute.split("\\."))
		{
			if (value == null)
				break;
			value = property(value, name);
		}
		return super.getCollationString(value);
	}

	private static Object property(Object object, String name)
	{
		try
		{
			for (PropertyDescriptor descriptor : Introspector.getBeanInfo(object.getClass()).getPropertyDescriptors())
				if (descriptor.getName().equals(name) && descriptor.getReadMethod() != null)
					return descriptor.getReadMethod().invoke(object);
			return null;
		}
		catch (IntrospectionException | IllegalAccessException | InvocationTargetException e)
		{
			throw new WTRuntimeException(e);
		}
	}
}
