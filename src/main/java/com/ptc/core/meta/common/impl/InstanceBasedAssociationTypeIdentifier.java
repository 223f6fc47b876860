package com.ptc.core.meta.common.impl;

import com.ptc.core.meta.common.TypeIdentifier;

public class InstanceBasedAssociationTypeIdentifier extends AbstractAssociationTypeIdentifier implements TypeIdentifier
{
	static final long serialVersionUID = 1;

	public static final String HOLDER_ROLE = "holder";
	public static final String VALUE_ROLE = "value";

	private final String role;
	private final TypeIdentifier dataType;
	private final TypeIdentifier context;

	public InstanceBasedAssociationTypeIdentifier(String role, TypeIdentifier dataType, TypeIdentifier context)
	{
		this.role = role;
		this.dataType = dataType;
		this.context = context;
	}

	public static InstanceBasedAssociationTypeIdentifier newReferenceValue(String extHID, TypeIdentifier holderType, TypeIdentifier referencedType)
	{
		InstanceBasedAssociationTypeIdentifier holder = new InstanceBasedAssociationTypeIdentifier(HOLDER_ROLE, new IBRTypeIdentifier(extHID), holderType);
		return new InstanceBasedAssociationTypeIdentifier(VALUE_ROLE, referencedType, holder);
	}

	public String getRole()
	{
		return role;
	}

	public TypeIdentifier getDataType()
	{
		return dataType;
	}

	public String getAttributeName()
	{
		return role;
	}

	public TypeIdentifier getContext()
	{
		return context;
	}

	public String getTypename()
	{
		return dataType.getTypename();
	}

	public boolean isDescendedFrom(TypeIdentifier ancestor)
	{
		return dataType.isDescendedFrom(ancestor);
	}

	public boolean isEquivalentTypeIdentifier(TypeIdentifier other)
	{
		return equals(other);
	}

	public String toExternalForm()
	{
		String own = "IBA|" + role + (VALUE_ROLE.equals(role) ? "^" : "@") + dataType.toExternalForm();
		return (context instanceof InstanceBasedAssociationTypeIdentifier) ? context.toExternalForm() + "~" + own : own;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (!(obj instanceof InstanceBasedAssociationTypeIdentifier))
			return false;
		InstanceBasedAssociationTypeIdentifier other = (InstanceBasedAssociationTypeIdentifier) obj;
		return role.equals(other.role) && dataType.equals(other.dataType) && (context == null ? other.context == null : context.equals(other.context));
	}

	@Override
	public int hashCode()
	{
		return (role.hashCode() * 31 + dataType.hashCode()) * 31 + (context == null ? 0 : context.hashCode());
	}

	@Override
	public String toString()
	{
		return toExternalForm();
	}
}
