package com.ptc.core.meta.common.impl;

import com.ptc.core.meta.common.AttributeTypeIdentifier;
import com.ptc.core.meta.common.TypeIdentifier;

public class QueryBasedAssociationTypeIdentifier extends AbstractAssociationTypeIdentifier implements TypeIdentifier
{
	static final long serialVersionUID = 1;

	public QueryBasedAssociationTypeIdentifier(String attributeName, TypeIdentifier otherSide, TypeIdentifier context)
	{
		super(attributeName, otherSide, context);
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
}
