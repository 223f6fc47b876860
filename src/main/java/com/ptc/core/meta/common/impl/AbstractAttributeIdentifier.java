package com.ptc.core.meta.common.impl;

import com.ptc.core.meta.common.AttributeIdentifier;
import com.ptc.core.meta.common.AttributeTypeIdentifier;
import com.ptc.core.meta.common.ElementIdentifier;

public abstract class AbstractAttributeIdentifier implements AttributeIdentifier
{
	static final long serialVersionUID = 1;

	private final AttributeTypeIdentifier definition;
	private final ElementIdentifier context;

	protected AbstractAttributeIdentifier(AttributeTypeIdentifier definition, ElementIdentifier context)
	{
		this.definition = definition;
		this.context = context;
	}

	public AttributeTypeIdentifier getDefinitionIdentifier()
	{
		return definition;
	}

	public ElementIdentifier getContext()
	{
		return context;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (obj == null || obj.getClass() != getClass())
			return false;
		AbstractAttributeIdentifier other = (AbstractAttributeIdentifier) obj;
		return definition.equals(other.definition) && (context == null ? other.context == null : context.equals(other.context));
	}

	@Override
	public int hashCode()
	{
		return definition.hashCode() * 31 + (context == null ? 0 : context.hashCode());
	}

	@Override
	public String toString()
	{
		return context + "~" + definition.toExternalForm();
	}
}
