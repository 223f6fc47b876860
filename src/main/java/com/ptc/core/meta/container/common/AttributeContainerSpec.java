package com.ptc.core.meta.container.common;

import java.io.Serializable;
import java.util.LinkedHashSet;
import java.util.Set;

import com.ptc.core.meta.common.AttributeTypeIdentifier;

public class AttributeContainerSpec implements Serializable
{
	static final long serialVersionUID = 1;

	private final Set<AttributeTypeIdentifier> entries = new LinkedHashSet<AttributeTypeIdentifier>();

	public void putEntry(AttributeTypeIdentifier attribute)
	{
		entries.add(attribute);
	}

	public AttributeTypeIdentifier[] getAttributeTypeIdentifiers()
	{
		return entries.toArray(new AttributeTypeIdentifier[entries.size()]);
	}
}
