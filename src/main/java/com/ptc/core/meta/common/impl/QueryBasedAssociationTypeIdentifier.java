package com.ptc.core.meta.common.impl;

import com.ptc.core.meta.common.AttributeTypeIdentifier;
import com.ptc.core.meta.common.TypeIdentifier;

public class QueryBasedAssociationTypeIdentifier extends AbstractAssociationTypeIdentifier implements TypeIdentifier
{
	static final long serialVersionUID = 1;

	private final String attributeName;
	private final TypeIdentifier otherSide;
	private final TypeIdentifier context;

	public QueryBasedAssociationTypeIdentifier(String attributeName, TypeIdentifier otherSide, TypeIdentifier context)
	{
		this.attributeName = attributeName;
		this.otherSide = otherSide;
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

	public TypeIdentifier getRootContext()
	{
		TypeIdentifier root = context;
		while (root instanceof AttributeTypeIdentifier && ((AttributeTypeIdentifier) root).getContext() != null)
			root = ((AttributeTypeIdentifier) root).getContext();
		return root;
	}

	public String getTypename()
	{
		return otherSide.getTypename();
	}

	public boolean isDescendedFrom(TypeIdentifier ancestor)
	{
		return otherSide.isDescendedFrom(ancestor);
	}

	public boolean isEquivalentTypeIdentifier(TypeIdentifier other)
	{
		return equals(other);
	}

	public String toExternalForm()
	{
		return "QBA|" + attributeName + "^" + otherSide.toExternalForm();
	}

	@Override
	public boolean equals(Object obj)
	{
		if (!(obj instanceof QueryBasedAssociationTypeIdentifier))
			return false;
		QueryBasedAssociationTypeIdentifier other = (QueryBasedAssociationTypeIdentifier) obj;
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
