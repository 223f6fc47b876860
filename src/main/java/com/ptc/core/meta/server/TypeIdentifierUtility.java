package com.ptc.core.meta.server;

import com.ptc.core.meta.common.TypeIdentifier;
import com.ptc.core.meta.common.TypeInstanceIdentifier;

import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.type.TypedUtility;
import wt.util.WTException;
import wt.util.WTRuntimeException;

public final class TypeIdentifierUtility
{
	private TypeIdentifierUtility()
	{
	}

	public static ObjectReference getObjectReference(TypeInstanceIdentifier tii)
	{
		String persistenceId = tii.getPersistenceIdentifier();
		if (persistenceId == null)
			return null;
		try
		{
			return ObjectReference.newObjectReference(ObjectIdentifier.newObjectIdentifier(persistenceId));
		}
		catch (WTException e)
		{
			throw new WTRuntimeException(e);
		}
	}

	public static TypeIdentifier getTypeIdentifier(Object obj)
	{
		try
		{
			return TypedUtility.getTypeIdentifier(obj);
		}
		catch (WTException e)
		{
			throw new WTRuntimeException(e);
		}
	}

	public static TypeInstanceIdentifier getTypeInstanceIdentifier(Object obj)
	{
		return TypedUtility.getTypeInstanceIdentifier(obj);
	}

	public static TypeIdentifier getTypeIdentifierFromPersistedType(String persistedType)
	{
		return getTypeIdentifierFromPersistedType(persistedType, true);
	}

	public static TypeIdentifier getTypeIdentifierFromPersistedType(String persistedType, boolean required)
	{
		TypeIdentifier type = (persistedType != null) ? TypedUtility.getTypeIdentifier(persistedType) : null;
		if (type == null && required)
			throw new WTRuntimeException("No type for " + persistedType);
		return type;
	}

	public static String getPersistedTypeFromTypeIdentifier(TypeIdentifier type) throws WTException
	{
		return TypedUtility.getPersistedType(type);
	}

	public static boolean isInstanceOf(String persistedType, String ancestorPersistedType)
	{
		if (persistedType == null || ancestorPersistedType == null)
			return false;
		TypeIdentifier type = TypedUtility.getTypeIdentifier(persistedType);
		TypeIdentifier ancestor = TypedUtility.getTypeIdentifier(ancestorPersistedType);
		return type.isEquivalentTypeIdentifier(ancestor) || type.isDescendedFrom(ancestor);
	}
}
