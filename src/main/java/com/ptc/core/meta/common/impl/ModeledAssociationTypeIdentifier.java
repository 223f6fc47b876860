package com.ptc.core.meta.common.impl;

import com.ptc.core.meta.common.TypeIdentifier;

public class ModeledAssociationTypeIdentifier extends AbstractAssociationTypeIdentifier
{
	static final long serialVersionUID = 1;

	public ModeledAssociationTypeIdentifier(String attributeName, TypeIdentifier otherSide, TypeIdentifier context)
	{
		super(attributeName, otherSide, context);
	}

	public String toExternalForm()
	{
		return "MBA|" + attributeName + "^" + otherSide.toExternalForm();
	}
}
