package wt.introspection;

import java.beans.PropertyDescriptor;
import java.io.Serializable;
import java.util.Locale;

import wt.util.LocalizableMessage;
import wt.util.WTStringUtilities;

public class PropertyDisplayName implements LocalizableMessage, Serializable
{
	static final long serialVersionUID = 1;

	private final String classname;
	private final String propertyName;

	public PropertyDisplayName(String classname, String propertyName)
	{
		this.classname = classname;
		this.propertyName = propertyName;
	}

	public String getClassname()
	{
		return classname;
	}

	public String getPropertyName()
	{
		return propertyName;
	}

	@Override
	public String getLocalizedMessage(Locale locale)
	{
		try
		{
			PropertyDescriptor descriptor = WTIntrospector.getClassInfo(classname).getPropertyDescriptor(propertyName);
			if (descriptor != null)
				return ClassInfo.getPropertyDisplayName(descriptor, locale);
		}
		catch (WTIntrospectionException e)
		{
		}
		return WTStringUtilities.toDisplayName(propertyName);
	}

	@Override
	public String toString()
	{
		return getLocalizedMessage(Locale.getDefault());
	}
}
