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

	public static TypeIdentifier getTypeIdentifier(Object obj) throws WTException
	{
		return TypedUtilityServiceHelper.service.getTypeIdentifier(obj);
	}

	public static String getPersistedType(TypeIdentifier type) throws WTException
	{
		return TypedUtilityServiceHelper.service.getPersistedType(type);
	}

	public static boolean isInstanceOf(String typename, String supertypename)
	{
		return TypedUtilityServiceHelper.service.isInstanceOf(typename, supertypename);
	}

	public static String getClassname(TypeIdentifier type) throws WTException
	{
		return TypedUtilityServiceHelper.service.getClassname(type);
	}
}
