package com.ptc.core.meta.common.impl;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.ptc.core.meta.common.ElementIdentifier;
import com.ptc.core.meta.common.Identifier;
import com.ptc.core.meta.common.IdentifierFactory;
import com.ptc.core.meta.common.TypeIdentifier;

import wt.util.WTException;

public class LogicalIdentifierFactory implements IdentifierFactory
{
	private static final String IBA_PREFIX = "IBA|";

	private static final String MBA_PREFIX = "MBA|";

	private final Map<String, TypeIdentifier> types = new ConcurrentHashMap<String, TypeIdentifier>();

	public Identifier get(String name) throws WTException
	{
		if (name == null || name.isEmpty())
			throw new WTException("No type name given");
		return types.computeIfAbsent(name, WCTypeIdentifier::new);
	}

	public Identifier get(String name, String context) throws WTException
	{
		return get(name, (TypeIdentifier) get(context));
	}

	public Identifier get(String name, TypeIdentifier context) throws LogicalAttributeFormatException
	{
		if (name == null || name.isEmpty())
			throw new LogicalAttributeFormatException("No attribute name given");
		if (name.startsWith(IBA_PREFIX))
			return new InstanceBasedAttributeTypeIdentifier(name.substring(IBA_PREFIX.length()), context);
		if (name.startsWith(MBA_PREFIX))
			return new ModeledAttributeTypeIdentifier(name.substring(MBA_PREFIX.length()), context);
		return new ModeledAttributeTypeIdentifier(name, context);
	}

	public Identifier get(String name, ElementIdentifier context) throws WTException
	{
		Identifier type = context.getDefinitionIdentifier();
		Identifier attribute = get(name, type instanceof TypeIdentifier ? (TypeIdentifier) type : null);
		if (!(attribute instanceof InstanceBasedAttributeTypeIdentifier))
			throw new WTException("Attribute " + name + " of " + context + " is not an instance based attribute");
		return new InstanceBasedAttributeIdentifier((InstanceBasedAttributeTypeIdentifier) attribute, context, null);
	}

	public TypeIdentifier newWCTypeIdentifier(String typename)
	{
		return types.computeIfAbsent(typename, WCTypeIdentifier::new);
	}

	public void expireCache()
	{
		types.clear();
	}
}
