package com.ptc.core.meta.server;

import com.ptc.core.meta.common.AttributeTypeIdentifier;
import com.ptc.core.meta.common.TypeIdentifier;
import com.ptc.core.meta.common.TypeInstanceIdentifier;
import com.ptc.core.meta.common.impl.LogicalIdentifierFactory;
import com.ptc.core.meta.common.impl.WCApplicationIdentifier;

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
		if (type == null)
			return false;
		TypeIdentifier ancestor = TypedUtility.getTypeIdentifier(ancestorPersistedType);
		return type.isEquivalentTypeIdentifier(ancestor) || type.isDescendedFrom(ancestor);
	}

	private static final String PERSISTED_ATTRIBUTE_PREFIX = "ATTRIBUTE:";

	/**
	 * A persisted attribute is {@code [ATTRIBUTE:]<name>~~<attribute external form>[~~<filter>...]}.
	 */
	public static AttributeTypeIdentifier getAttributeTypeIdentifierFromPersistedAttribute(String persistedAttribute) throws WTException
	{
		String attribute = persistedAttribute.startsWith(PERSISTED_ATTRIBUTE_PREFIX)
				? persistedAttribute.substring(PERSISTED_ATTRIBUTE_PREFIX.length()) : persistedAttribute;
		String[] parts = attribute.split(WCApplicationIdentifier.CONTEXT_SEPARATOR);
		String externalForm = parts.length > 1 ? parts[1] : parts[0];
		return (AttributeTypeIdentifier) new LogicalIdentifierFactory().get(externalForm, (TypeIdentifier) null);
	}

	public static String getPersistedAttributeFromAttributeTypeIdentifier(AttributeTypeIdentifier ati)
	{
		return ati.getAttributeName() + WCApplicationIdentifier.CONTEXT_SEPARATOR + ati.toExternalForm();
	}
}
