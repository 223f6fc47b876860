package wt.type;

import java.util.Locale;

import wt.util.WTException;

public final class ClientTypedUtility
{
	private ClientTypedUtility()
	{
	}

	public static String getLocalizedTypeIcon(Object obj, Locale locale) throws WTException
	{
		return TypedUtilityServiceHelper.service.getLocalizedTypeIcon(obj, locale);
	}
}
