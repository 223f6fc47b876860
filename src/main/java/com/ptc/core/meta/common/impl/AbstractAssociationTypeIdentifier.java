package com.ptc.core.meta.common.impl;

import com.ptc.core.meta.common.AssociationTypeIdentifier;
import com.ptc.core.meta.common.TypeIdentifier;

public abstract class AbstractAssociationTypeIdentifier implements AssociationTypeIdentifier
{
	static final long serialVersionUID = 1;

	protected final String attributeName;
	protected final TypeIdentifier otherSide;
	protected final TypeIdentifier context;

	protected AbstractAssociationTypeIdentifier(String attributeName, TypeIdentifier otherSide, TypeIdentifier context)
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

	public TypeIdentifier getTail()
	{
		return otherSide;
	}

	public TypeIdentifier getContext()
	{
		return context;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (obj == null || obj.getClass() != getClass())
			return false;
		AbstractAssociationTypeIdentifier other = (AbstractAssociationTypeIdentifier) obj;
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
