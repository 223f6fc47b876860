package com.ptc.core.meta.common.impl;

import com.ptc.core.meta.common.TypeIdentifier;

public class ModeledAssociationTypeIdentifier extends AbstractAssociationTypeIdentifier
{
	static final long serialVersionUID = 1;

	private final String attributeName;
	private final TypeIdentifier otherSide;
	private final TypeIdentifier context;

	public ModeledAssociationTypeIdentifier(String attributeName, TypeIdentifier otherSide, TypeIdentifier context)
	{
		this.attributeName = attributeName;
		this.otherSide = otherSide;
		this.context = context;
	}

	public String getAttributeName()
	{
		return attributeName;
	}

	public TypeIdentifier getOtherSide()
	{
		return otherSide;
	}

	public TypeIdentifier getContext()
	{
		return context;
	}

	public String toExternalForm()
	{
		return "MBA|" + attributeName + "^" + otherSide.toExternalForm();
	}

	@Override
	public boolean equals(Object obj)
	{
		if (!(obj instanceof ModeledAssociationTypeIdentifier))
			return false;
		ModeledAssociationTypeIdentifier other = (ModeledAssociationTypeIdentifier) obj;
		return attributeName.equals(other.attributeName) && otherSide.equals(other.otherSide)
				&& (context == null ? other.context == null : context.equals(other.context));
	}

	@Override
	public int hashCode()
	{
		return attributeName.hashCode() * 31 + otherSide.hashCode();
	}

	@Override
	public String toString()
	{
		return context + "~" + toExternalForm();
	}
}
