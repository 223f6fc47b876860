package wt.fc.dynamicenum;

import wt.fc.EnumeratedType;
import wt.fc.EnumeratedTypeUtil;
import wt.util.WTInvalidParameterException;

public class DynamicEnumerationHelper
{
	public static EnumeratedType getEnumeratedType(Object container, String className, String value)
	{
		try
		{
			return EnumeratedTypeUtil.toEnumeratedType(className, value);
		}
		catch (WTInvalidParameterException e)
		{
			return null;
		}
	}

	public static EnumeratedType add(Object container, String className, String value) throws WTInvalidParameterException
	{
		return EnumeratedTypeUtil.toEnumeratedType(className, value);
	}
}
