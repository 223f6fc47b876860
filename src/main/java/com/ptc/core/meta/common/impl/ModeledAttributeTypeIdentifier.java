package com.ptc.core.meta.common.impl;

import com.ptc.core.meta.common.TypeIdentifier;

import java.util.Objects;

public class ModeledAttributeTypeIdentifier extends AbstractAttributeTypeIdentifier
{
	static final long serialVersionUID = 1;

	private final String attributeName;
	private final TypeIdentifier context;

	public ModeledAttributeTypeIdentifier(String attributeName, TypeIdentifier context)
	{
		this.attributeName = attributeName;
		this.context = context;
	}

	public String getAttributeName()
	{
		return attributeName;
	}

	public TypeIdentifier getContext()
	{
		return context;
	}

	public String toExternalForm()
	{
		return "MBA|" + attributeName;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (!(obj instanceof ModeledAttributeTypeIdentifier))
			return false;
		ModeledAttributeTypeIdentifier other = (ModeledAttributeTypeIdentifier) obj;
		return attributeName.equals(other.attributeName) && Objects.equals(context, other.context);
	}

	@Override
	public int hashCode()
	{
		return attributeName.hashCode() * 31 + Objects.hashCode(context);
	}

	@Override
	public String toString()
	{
		return context + "~" + toExternalForm();
	}
}
