package com.ptc.core.meta.common;

import wt.type.TypedUtilityServiceHelper;
import wt.util.WTException;

public final class TypeIdentifierHelper
{
	private TypeIdentifierHelper()
	{
	}

	public static TypeIdentifier getType(Object obj) throws WTException
	{
		return TypedUtilityServiceHelper.service.getTypeIdentifier(obj);
	}

	public static TypeIdentifier getTypeIdentifier(String typename)
	{
		return TypedUtilityServiceHelper.service.getTypeIdentifier(typename);
	}
}
