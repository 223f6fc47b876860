package com.ptc.core.meta.common.impl;

import com.ptc.core.meta.common.TypeIdentifier;

public class InstanceBasedAssociationTypeIdentifier extends AbstractAssociationTypeIdentifier implements TypeIdentifier
{
	static final long serialVersionUID = 1;

	public static final String HOLDER_ROLE = "holder";
	public static final String VALUE_ROLE = "value";

	public InstanceBasedAssociationTypeIdentifier(String role, TypeIdentifier dataType, TypeIdentifier context)
	{
		super(role, dataType, context);
	}

	public static InstanceBasedAssociationTypeIdentifier newReferenceValue(String extHID, TypeIdentifier holderType, TypeIdentifier referencedType)
	{
		InstanceBasedAssociationTypeIdentifier holder = new InstanceBasedAssociationTypeIdentifier(HOLDER_ROLE, new IBRTypeIdentifier(extHID), holderType);
		return new InstanceBasedAssociationTypeIdentifier(VALUE_ROLE, referencedType, holder);
	}

	public String getRole()
	{
		return attributeName;
	}

	public TypeIdentifier getDataType()
	{
		return otherSide;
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
		String own = "IBA|" + attributeName + (VALUE_ROLE.equals(attributeName) ? "^" : "@") + otherSide.toExternalForm();
		return (context instanceof InstanceBasedAssociationTypeIdentifier) ? context.toExternalForm() + "~" + own : own;
	}

	@Override
	public int hashCode()
	{
		return (attributeName.hashCode() * 31 + otherSide.hashCode()) * 31 + (context == null ? 0 : context.hashCode());
	}

	@Override
	public String toString()
	{
		return toExternalForm();
	}
}
