package wt.type;

import java.util.Locale;

import com.ptc.core.meta.common.TypeIdentifier;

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

	public static TypeIdentifier getTypeIdentifier(String typename) throws WTException
	{
		return TypedUtilityServiceHelper.service.getTypeIdentifier(typename);
	}

	public static String getClassname(TypeIdentifier type) throws WTException
	{
		return TypedUtilityServiceHelper.service.getClassname(type);
	}
}
