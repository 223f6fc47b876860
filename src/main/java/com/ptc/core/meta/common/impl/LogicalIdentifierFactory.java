package com.ptc.core.meta.common.impl;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.ptc.core.meta.common.Identifier;
import com.ptc.core.meta.common.IdentifierFactory;
import com.ptc.core.meta.common.TypeIdentifier;

import wt.util.WTException;

public class LogicalIdentifierFactory implements IdentifierFactory
{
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

	public Identifier get(String name, TypeIdentifier context) throws WTException
	{
		if (name == null || name.isEmpty())
			throw new WTException("No attribute name given");
		return new ModeledAttributeTypeIdentifier(name, context);
	}

	public void expireCache()
	{
		types.clear();
	}
}
